/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService. Most commands go out as intents built from the
 * service's own action strings. Playlist data arrives in one of two ways. In onCreate it is either
 * built at once from array resources, or requested from Radio245740_PlaylistManager, whose LOADED,
 * NOT_LOADED and EXPANDED broadcasts later replace the playlist field. Whichever of the playlist
 * and the service connection arrives second consumes the pending autoPlayTrack or startPlayback
 * request. onStart binds the service and registers three local receivers, and onStop unbinds and
 * unregisters them, so the two must stay paired. Ringtone, notification and alarm actions thread
 * an action code and a list position through dialogs, the system settings screen and the
 * permission callback, using the shared permissionRequestCode and pendingTrackIndex fields.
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
 * Holds two references that can point at different playlist objects: the screen's own playlist and
 * the one the service holds. Mode changes and track selection are therefore written to both.
 * Playback commands are sent with startService rather than by calling AudioService methods. The
 * exceptions are setPlaylist, setAutoPlay, setRepeatMode, seekTo and the public playerType field,
 * which are touched directly.
 */
public class Radio245740 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it, with the key
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only in onToolbarSwatchReady, and only when the swatch supplies a primary colour other
     * than -1; it becomes the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Obtained first thing in onCreate, because onStart and onStop register and unregister all
     * three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true only when playerConnection reports the connection. bindRequested
     * turns true the moment bindService is called. onStart skips binding while either is set, and
     * onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private CacheConnectionHandle pendingCacheTask;
    private CacheTask cacheTask;
    /**
     * The list this screen shows. It is replaced wholesale by PlaylistManagerReceiver.
     * onServiceConnected can also swap it for the service's own instance when the two are
     * isSameAs, so afterwards both sides share one object.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string by the broadcast handlers.
     */
    private String statusText;
    /**
     * When true, the first of onServiceConnected or updatePlaylistAdapter that finds both a
     * playlist and a service plays track 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    /**
     * Passed to AppLabels.getLabel when a share text falls back to the app's label instead of
     * track details.
     */
    int nowPlayingId = -1;
    /**
     * These two carry the action code (1 ringtone, 2 notification, 3 alarm) and the list position
     * across the confirm dialogs, the system write-settings screen and onRequestPermissionsResult.
     * -1 means nothing is pending, and every path that ends the flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True when the track resources need expanding by the playlist manager rather than building
     * directly; it decides whether onStop saves and onRestart reloads, and survives recreation
     * through the instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through showRefreshProgress once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu; set when the playlist is expandable,
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open. Its OK button and cancel clear it. When
     * restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColor, which onCreate calls with -1 before any
     * control is drawn.
     */
    private int textColor = -536870913;
    private int themeColor = -536870913;
    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected, so a false flag hides the entry and also ignores a stale selection
     * for it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Content for the track info dialog. setTrackInfo or the TrackInfoListener fill these fields,
     * and onPrepareDialog copies them into the dialog's views. They survive recreation through the
     * instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as a parcelable,
     * so a non-null value in onCreate marks a restore that must reload the playlist fresh. It is
     * cleared whenever the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats came back empty; isNewHtml compares against it so
     * the same stream is not queried again and the dialog opens straight away with empty stats.
     */
    volatile String lastBadHtml;
    private boolean titleVisible = false;
    /**
     * Constructed along with the activity, so it is tied to the looper of the thread that creates
     * the activity, and posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none; it is
     * cleared by whichever path first plays it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService; it adopts or seeds the service playlist and then consumes any
     * pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef; the null checks below
            // allow that reference to be empty.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // Stops the blinker when the service is already paused on this screen's playlist, the
            // same thing the Paused broadcast does.
            if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            // Three cases. If the service holds a non-empty list that isSameAs this one, the
            // screen adopts the service's instance so the current index and state are shared, and
            // the adapter is pointed at it. If the service list is null or empty, it is seeded
            // with this screen's list. A non-empty, different service list is left as it is.
            if(playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Seeds the service with this screen's list; setAutoPlay receives the result
                    // of isAudioCacheEnabled.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();
                // An explicit track from the intent wins over startPlayback and clears both
                // requests; the early return keeps track 0 from also being played.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                    return;
                }

                if(startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it selects the shared cache file and then
     * merges in this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245740_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnected cache service drops any pending cache work, because the handle refers
            // to the lost connection.
            pendingCacheTask = null;
            isAudioCacheEnabled();
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view once: titleVisible holds the state to apply next.
            // Starting from false, the first run hides the view and the second shows it again.
            if(currentTimeView != null) {
                if(titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }

        }
    });
    /**
     * Refreshes the elapsed time every 1000 ms, and the seek bar too when one is present. It
     * reposts itself only while the service reports playing, so it stops on its own after a pause
     * or stop and needs no explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio245740.this.audioService != null) {
                int position;
                if(Radio245740.this.seekBar != null) {
                    // A position of -1 means the service has no position, and the text falls back
                    // to 0:00 instead of a formatted time.
                    position = Radio245740.this.audioService.getPosition();
                    if(position != -1) {
                        Radio245740.this.seekBar.setProgress(position);
                        Radio245740.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio245740.this.seekBar.setProgress(position);
                        Radio245740.this.setCurrentTimeText("0:00");
                    }

                    if(Radio245740.this.audioService.isPlaying()) {
                        Radio245740.this.seekBar.postDelayed(Radio245740.this.progressUpdater, 1000L);
                    }
                } else {
                    isTimeDisplayEnabled();
                    position = Radio245740.this.audioService.getPosition();
                    if(position != -1) {
                        Radio245740.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio245740.this.setCurrentTimeText("0:00");
                    }

                    if(Radio245740.this.audioService.isPlaying()) {
                        Radio245740.this.currentTimeView.postDelayed(Radio245740.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Fixed switches for this screen: seek bar off, time display on, now-playing on, audio cache
     * off. The cache switch is why setAutoPlay receives false.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Most broadcast handling, the button states and prev/next routing depend on this check, so a
     * service busy with another playlist leaves this screen's controls untouched.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Used by both playlist receiver branches, so every loaded or expanded list starts with repeat
     * turned off.
     */
    private static Playlist.RepeatMode RepeatMode_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * saved scroll position. Autoplay happens here when the list arrives after the service
     * connected. It plays the requested track, or else track 0 if startPlayback is set. It does so
     * only if the service is stopped, or is paused on a different list, so a session already
     * running is left alone. autoPlayTrack is cleared either way.
     */
    private void updatePlaylistAdapter() {
        // Without the list view nothing is done, autoplay included, and the pending requests stay
        // set.
        if (recyclerView == null)
            return;

        // The activity is passed as all three listeners, so row clicks and row context menus come
        // back to onItemClick and onCreateItemContextMenu.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245740));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the data swap so the saved scroll index applies to the new rows.
        restoreListPosition();

        boolean playExisting;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playExisting = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // list. A service paused on this same list is not restarted, while a stopped
                // service plays the requested track whatever list it held.
                if (audioService.isStopped() || audioService.isPaused() && !playExisting) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlayback) {
                    return;
                }

                playExisting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playExisting) {
                    playTrack(0);
                }
            }

            startPlayback = false;
        }
    }

    /**
     * The local starts as null, so the fallback chain always runs: the screen playlist's mode
     * first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;

    }

    /**
     * Private preferences file (mode 0) shared by the shuffle and repeat setters, which store enum
     * constants by name().
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
    }

    /**
     * The mode is written to the screen list and to the service's list separately, because the two
     * may be different objects. commit writes synchronously. Menu callers pass a null message and
     * stay silent, while the shuffle indicator passes text for a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist modePlaylist = null;
        if (audioService != null) {
            modePlaylist = audioService.getPlaylist();
        }

        if (modePlaylist != null) {
            modePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than by
     * writing a playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, WRITE_SETTINGS is granted at
     * install time, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A null URI is never new, and while lastBadHtml is still null any non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty file name; getItemPath maps the stored name to a
     * full path, which is then checked on disk.
     */
    private static boolean hasFile(Radio245740 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the action and position before showing the dialog, so both survive the trip to the
     * system settings screen and back through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int actionCode, int trackIndex) {
        permissionRequestCode = actionCode;
        pendingTrackIndex = trackIndex;
        String askForPermissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(askForPermissionMessage, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent it;
                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only the
                // positive button keeps the pending values; any other outcome, including cancel,
                // clears them.
                switch(which) {
                    case -2:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        // Opens the system screen where the user grants this package the right to
                        // modify system settings.
                        it = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        it.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(it, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    /**
     * Context "phone" is the telephony service. A phone type of 0 (PHONE_TYPE_NONE) means no
     * telephony, while a missing TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService("phone");
        // A missing manager also counts as telephony present, so only a device that reports
        // PHONE_TYPE_NONE is refused the ringtone action.
        if(telMgr == null || telMgr.getPhoneType() != 0) {
            hasTelephony = true;
        }

        return hasTelephony;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are reset on every path, including denial and codes passed to the
        // superclass, so a later request never reuses a stale position.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both values must still be pending, since a dialog cancel may have cleared
                    // them while the settings screen was open.
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request first, because both the rationale dialog and the system prompt finish
     * asynchronously. If storage permission is already held, the action runs at once. For example,
     * action 3 at position 5 calls setRingtone(5, 4) and clears the pending values.
     */
    private void requestStoragePermission(int actionCode, int trackIndex) {
        permissionRequestCode = actionCode;
        pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED, so this branch runs when write access to external storage is
        // not yet granted.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the user first sees an explanation, and
            // only OK continues to the system prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String askForPermissionMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(askForPermissionMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the stored action code as the request code so
                                // onRequestPermissionsResult can tell which setting to apply.
                                ActivityCompat.requestPermissions(Radio245740.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionCode);
            }
        } else {
            // Same action-to-type mapping as onRequestPermissionsResult: 1→1, 2→2, 3→4. Unknown
            // codes do nothing.
            switch(actionCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted", meaning external storage is readable and
     * writable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean isMounted = "mounted".equals(state);
        return isMounted;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
     * and telephony for type 1. The first failure shows a long toast; otherwise SetRingtoneService
     * receives the item, the playlist's audio folder and the type. A device without telephony can
     * still set notification and alarm sounds.
     */
    private void setRingtone(int position, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    // A live stream has no single file to copy, so it is refused for every type
                    // with a message naming that type.
                    if(item.type.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == 1) {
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
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON no older than maxAgeMilliSecs;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED actions that follow.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent it = new Intent("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.LOAD", null, this, Radio245740_PlaylistManager.class);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245740_playlist.json");
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(it);
    }

    /**
     * The playlist object is not put in the intent but handed over through the static
     * setLoadedPlaylist before the service is started, so that order must be kept.
     */
    private void savePlaylist() {
        Intent it = new Intent("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.SAVE", null, this, Radio245740_PlaylistManager.class);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245740_playlist.json");
        Radio245740_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(it);
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. The playback state name and current index are stored
     * next to the scroll index in the activity's own preferences.
     */
    private void saveListPosition() {
        int firstVisibleItem;
        if(layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Reads the same per-activity preferences as saveListPosition and scrolls to the stored row,
     * or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }



    /**
     * Builds a playlist template without tracks: id, source, modes and owner class. It is handed
     * over through the static setter, and the track array resource ids are passed as extras so the
     * manager does the expansion. SAVE_AFTER_EXPANDING asks the manager to write the JSON file
     * itself. The refresh spinner is shown until the EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent it = new Intent("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio245740_PlaylistManager.class);
        // Unlike the static path in onCreate, no withResources call is made here; the track arrays
        // travel as resource ids instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245740/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist pl = expander.build();
        Radio245740_PlaylistManager.setLoadedPlaylist(pl);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245740_track_files);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245740_track_titles);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245740_track_descriptions);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245740_track_types);
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245740_playlist.json");
        it.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(it);
        showRefreshProgress();
    }

    // Hands the loaded playlist to the audio service, keeping the track the service is on.
    private void syncWithServicePlaylist(Playlist loaded) {
        // With no service or no loaded list nothing happens. When the service has no list at all,
        // the loaded one is simply handed over.
        if(audioService != null && loaded != null) {
            Playlist svcList = audioService.getPlaylist();
            if(svcList != null) {
                Playlist.prepare();
                // Runs only when the service's list differs from this screen's list. If the
                // service list is not isSameAs the loaded one, the method returns and leaves the
                // service alone.
                if(!svcList.equals(playlist)) {
                    if(!svcList.isSameAs(loaded)) {
                        return;
                    }

                    int matchIndex = svcList.getCurrentIndex();
                    // The service list's own index is trusted only if the item at it is the one
                    // the service is playing. Otherwise the playing item is looked up in the
                    // loaded list, first as an item and then by URI. For example, a track playing
                    // at index 3 that sits at index 5 in the loaded list gives index 5.
                    if(matchIndex == -1 || !AudioItem.areSame(svcList.getItem(matchIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if(svcItem != null) {
                            matchIndex = loaded.indexOf(svcItem);
                            if(matchIndex == -1) {
                                matchIndex = loaded.indexOf(svcItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }

                    // A lookup result of -1 leaves the loaded list's own current index unchanged.
                    if(loaded.isValidIndex(matchIndex)) {
                        loaded.setCurrentIndex(matchIndex);
                    }
                }

                // Copies the service's state so the adapter draws the right playing or paused row.
                loaded.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list, so the loaded list becomes the service's
            // list in that case too.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the screen list's index first, then fetches the item through the adapter. Playback
     * starts only when the adapter returns an item and the service is connected. The service
     * receives the screen list and a PLAY intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null check, so this needs onCreate to have found the list
        // view.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selItem = null;
        if (adapter != null) {
            selItem = (AudioItem) adapter.getItem(position);
        }

        if (selItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                it.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                this.startService(it);
                // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
                // again, because it sets the title only while that reference is null.
                this.trackTitleView = null;
                // When not yet bound, the same PLAY intent also binds the service. bindRequested
                // is set first so onStart does not bind a second time. Flag 1 is
                // Context.BIND_AUTO_CREATE.
                if (!this.serviceBound) {
                    bindRequested = true;

                    bindService(it, this.playerConnection, 1);
                } else {
                    updatePlaybackUi();
                }
            }

        }
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null) {
                menu.setHeaderTitle(selItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

             if(ringtoneAllowed) {
                 if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Builds the share text from the title plus the non-empty details in brackets. For example,
     * title Song, artist A, no album and year 1999 give "Song (A, 1999)". Remote items add a space
     * and the URI. An item without a title falls back to its URI alone, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem selItem) {
        String trackInfo = "";
        String listenText;
        if(selItem != null) {
            listenText = selItem.title;
            if(listenText != null && listenText.length() > 0) {
                String artist = selItem.artist;
                String album = selItem.album;
                String year = selItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists; commas separate details
                // in the fixed order artist, album, year.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = listenText + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    listenText = details + ")";
                }

                String sep1 = listenText;
                if(listenText.length() > 0) {
                    sep1 = listenText + " ";
                }

                // Only remote items carry their URI in the text, so local and asset tracks are
                // shared by name alone.
                trackInfo = selItem.isRemote() ? sep1 + selItem.uri : listenText;
            } else {
                listenText = selItem.uri;
                if(listenText != null && listenText.length() > 0) {
                    trackInfo = selItem.uri;
                }
            }
        }

        String listeningText = this.getString(R.string.listening_to, new Object[]{trackInfo});
        return listeningText;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position, as set in onCreateItemContextMenu. -1 marks an item created
        // without a position, and it goes to the superclass.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Groups 1 to 4 are handled first. Every other group goes to the inner switch, whose
            // default passes unknown groups to the superclass.
            switch(item.getGroupId()) {
                case 1:
                    if(ringtoneAllowed) {
                        // Write-settings access is checked first, and storage permission is asked
                        // for only once that access exists, either now or after onActivityResult
                        // returns from the settings screen.
                        if(canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares plain text through ACTION_SEND. If no playlist or item is available, only
                // a toast is shown and no intent starts.
                case 4:
                    if(shareAllowed) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem selItem = playlist.getItem(position);
                            if(selItem != null) {
                                String listeningText = this.buildListeningText(selItem);
                                if(listeningText.length() == 0) {
                                    String appName = AppLabels.getLabel(this, nowPlayingId);
                                    listeningText = this.getString(R.string.listening_to, new Object[]{appName});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    Intent it;
                    switch(item.getGroupId()) {
                        // Remembers the item and shows progress dialog 3; onPrepareDialog for that
                        // dialog starts the actual info fetch.
                        case 6:
                            if(playlist != null) {
                                AudioItem selItem = playlist.getItem(position);
                                if(selItem != null) {
                                    pendingTrackInfoItem = selItem;
                                    showDialog(3);
                                }
                            }
                            break;
                        // Queues a download without autoplay, through the bound cache service when
                        // there is one, or else by starting AudioCacheService with a DOWNLOAD
                        // intent. Live streams and items that are not downloadable are skipped.
                        case 12:
                            if(playlist != null) {
                                AudioItem selItem = playlist.getItem(position);
                                if(selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.requestDownload(selItem.uri, false);
                                    } else {
                                        it = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        it.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selItem.uri);
                                        it.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                        this.startService(it);
                                    }
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service; no intent-based path exists for
                        // it.
                        case 13:
                            if(playlist != null && audioCacheService != null) {
                                AudioItem selItem = playlist.getItem(position);
                                if(selItem != null) {
                                    audioCacheService.cancelDownload(selItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            this.playTrack(position);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current index, so they cannot interrupt another
                        // track.
                        case 16:
                            if(audioService != null && playlist != null) {
                                boolean playerBusy = playlist.isSameAs(audioService.getPlaylist());
                                if(playerBusy && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(it);
                                }
                            }
                            break;
                        case 17:
                            if(audioService != null && playlist != null) {
                                boolean playerBusy = playlist.isSameAs(audioService.getPlaylist());
                                if(playerBusy && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    this.startService(it);
                                }
                            }
                            break;
                        // Rewinds the current track, and resets the cached size to 0 whether or
                        // not the row is the one playing; the list is redrawn only if something
                        // changed.
                        case 18:
                            if(audioService != null && playlist != null) {
                                boolean playerBusy = playlist.isSameAs(audioService.getPlaylist());
                                boolean refreshList = false;
                                if(playerBusy && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    // seekTo(0) restarts the current track within the service.
                                    audioService.seekTo(0);
                                    if(audioCacheService != null) {
                                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                                    }

                                    refreshList = true;
                                } else if(audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                                    refreshList = true;
                                }

                                if(refreshList) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Download then play. It builds a PLAY intent for AudioService with the
                        // track index, player type, playlist id, manager prefix and title. It adds
                        // a PendingIntent that reloads the playlist file, and wraps the whole PLAY
                        // intent in a PendingIntent. The cache service receives it to fire when
                        // the download completes.
                        case 11:
                            if(playlist != null) {
                                AudioItem selItem = playlist.getItem(position);
                                if(selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // RequestCodes.next, because PendingIntents that differ only
                                    // in extras and share a request code would be treated as the
                                    // same one.
                                    int playRequestCode = RequestCodes.next();
                                    Playlist pl = playlist;
                                    String title = selItem.title;
                                    Intent playIt = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                                    playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                                    playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                                    if(pl != null) {
                                        playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", pl.id);
                                    }

                                    playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245740_PlaylistManager.getPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                                    }

                                    Intent loadIt = Radio245740_PlaylistManager.newLoadIntent(this, "Radio245740_playlist.json");
                                    final PendingIntent onLoadedIt = PendingIntent.getService(this, RequestCodes.next(), loadIt, 0);
                                    playIt.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", onLoadedIt);
                                    // Flag 0 means a matching existing PendingIntent would be
                                    // returned unchanged, which the fresh request code above
                                    // prevents.
                                    final PendingIntent onDownloadFinishedIt = PendingIntent.getService(this, playRequestCode, playIt, 0);
                                    if(onDownloadFinishedIt != null) {
                                        if(audioCacheService != null) {
                                            audioCacheService.downloadFile(selItem.uri, false, true, onDownloadFinishedIt);
                                        } else {
                                            it = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            it.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selItem.uri);
                                            it.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                            it.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", onDownloadFinishedIt);
                                            this.startService(it);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Deletes the cached file, through the bound service when there is one, or
                        // else with a DELETE intent.
                        case 19:
                            if(playlist != null) {
                                AudioItem selItem = playlist.getItem(position);
                                if(selItem != null) {
                                    if(audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(selItem.uri);
                                    } else {
                                        it = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        it.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selItem.uri);
                                        this.startService(it);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }

            // Every group handled above reports true, even when its flag or checks let nothing
            // happen.
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245740_activity_title);
        // The controls stub is filled with the radio_controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and move the scroll position through it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoring = false;
        // A saved pending info item marks a restore; together with an open info dialog it forces a
        // fresh playlist load below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title shown before recreation.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayback = false;

        // If the manager is idle, an expandable playlist is loaded from its saved JSON, and a
        // static one is built at once from the array resources. If the manager is already loading
        // or expanding, this screen waits for its broadcast and only shows the spinner while
        // expanding.
        if(!Radio245740_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245740_track_types, R.array.Radio245740_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a saved file older than that is not
                // accepted by the load.
                long maxAgeMillisecs = 86400000L;
                // An open info dialog or a restored pending item asks for a maximum age of 0.
                if (showingTrackInfo || restoring) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Static lists are built synchronously with withResources, so the adapter can be
                // filled before onStart binds the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245740/radio_playlist_31";
                expander = expander.withResources(this, R.array.Radio245740_track_files, R.array.Radio245740_track_titles, R.array.Radio245740_track_descriptions, R.array.Radio245740_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable check runs again; after recreation the restored
            // flags are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245740_track_types, R.array.Radio245740_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio245740_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Stores the current rotation in displayRotation when the default display is available.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio245740_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key "material", whether the parent screen can
        // be reached.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] nameArray = this.getResources().getStringArray(R.array.activity_000_classes);
        return nameArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. It then shows the
     * now-playing title, the elapsed time or 0:00, and the play or pause button. It starts the
     * progress updater only while playing.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingPlaylist()) {
            int position;
            if(audioService.hasTrack()) {
                // setTrackTitle caches the view, so after the first call the title is refreshed
                // only once playTrack or onStop clear that reference.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The time view must exist before the updater is posted on it.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Pause is shown only when playing this playlist, and play is shown in every other case. The
     * stop button is never hidden here. Buttons are looked up lazily because the controls come
     * from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One Toast is reused, so a new message replaces the text of the same toast instead of
     * creating another; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * statusText is updated even if the view cannot be found, so the saved instance state still
     * carries the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds and caches the elapsed-time view on first use; a missing view just drops the text.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }


    /**
     * Takes the ringtone type values 1, 2 and 4, not the action codes 1 to 3, and throws for any
     * other value. For example, action 3 arrives here as 4 and yields the alarm_sound string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * The share item is kept only when showShareAction is set, with 2 meaning always shown as an
     * action. The refresh item is kept only when needRefreshAction is set, and a spinner requested
     * earlier is applied once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share;
        if(showShareAction) {
            share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(2);
                if(share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The local variable shadows the field. With a menu item present, the spinner is attached and
     * the field is cleared; otherwise the field is set so onCreateOptionsMenu can show the spinner
     * later.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady = false;
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }

        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner is not replayed after the
     * work has ended.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Items that set handled skip the superclass. The shuffle entries do not set it, so after
     * changing the mode they are also passed on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        String shareMessage;
        switch(itemId) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                shareMessage = this.getString(R.string.no_current_track);
                Toast.makeText(this, shareMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding so the refreshed list can be restored to
            // the same row.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists and are silent, since no toast text
            // is passed.
            case R.id.repeat_mode_all:
                if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, (String)null);
                    handled = true;
                }
                break;
            // The share text is built from, in order: the service's now-playing text unless it
            // equals the no_track string, plus the URI of a remote item; else the current playlist
            // item through buildListeningText; else the app label.
            case R.id.share:
                String title = "";
                if(audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so a share never says the user is
                    // listening to it.
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null && playingItem.isRemote()) {
                        if(title.length() > 0) {
                            title = title + " ";
                        }

                        title = title + playingItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only while the service has no track, and only when the playlist has a
                    // current index.
                    title = this.buildListeningText(playlist.getCurrentItem());
                }

                // An empty title falls back to the listening_to string with the app's label.
                shareMessage = title;
                if(title.length() == 0) {
                    String appName = AppLabels.getLabel(this, nowPlayingId);
                    shareMessage = this.getString(R.string.listening_to, new Object[]{appName});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(intent);
                handled = true;
                break;
            // Menu shuffle choices pass no message, so they change the mode silently.
            case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleModeOff, (String)null);
                break;
            case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleModeOn, (String)null);
                break;
            // Marked handled even when no service is connected.
            case R.id.stop:
                if(audioService != null) {
                    Intent svcIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIt);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress dialog shown while the info is
     * fetched. Both are created once and then filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one. It acts only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 each section (artist, album, year, stream status, description) is shown only
     * when its text is non-empty. For dialog 3 it starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView pTitle;
                // These three variables are reused for each section's heading, divider line and
                // text view in turn.
                View pArtist;
                View headline;
                View separator;
                pTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(pTitle != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String title = trackInfoTitle;
                    if(title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    pTitle.setText(title);
                }

                pArtist = trackInfoView.findViewById(R.id.artist_heading);
                headline = trackInfoView.findViewById(R.id.artist_line);
                separator = trackInfoView.findViewById(R.id.artist_text);
                // Heading, line and text are shown or hidden together so a missing value leaves no
                // empty heading behind.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.VISIBLE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.VISIBLE);
                    }

                    if(separator != null) {
                        ((TextView)separator).setText(trackInfoArtist);
                        separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.GONE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.GONE);
                    }

                    if(separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                }

                pArtist = trackInfoView.findViewById(R.id.album_heading);
                headline = trackInfoView.findViewById(R.id.album_line);
                separator = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.VISIBLE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.VISIBLE);
                    }

                    if(separator != null) {
                        ((TextView)separator).setText(trackInfoAlbum);
                        separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.GONE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.GONE);
                    }

                    if(separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                }

                pArtist = trackInfoView.findViewById(R.id.year_heading);
                headline = trackInfoView.findViewById(R.id.year_line);
                separator = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.VISIBLE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.VISIBLE);
                    }

                    if(separator != null) {
                        ((TextView)separator).setText(trackInfoYear);
                        separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.GONE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.GONE);
                    }

                    if(separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                }

                pArtist = trackInfoView.findViewById(R.id.shoutcast_heading);
                headline = trackInfoView.findViewById(R.id.shoutcast_line);
                separator = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.VISIBLE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.VISIBLE);
                    }

                    if(separator != null) {
                        ((TextView)separator).setText(trackInfoShoutcast);
                        separator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.GONE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.GONE);
                    }

                    if(separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                }

                pArtist = trackInfoView.findViewById(R.id.description_heading);
                headline = trackInfoView.findViewById(R.id.description_line);
                separator = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.VISIBLE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.VISIBLE);
                    }

                    if(separator != null) {
                        ((TextView)separator).setText(trackInfoDescription);
                        separator.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll offset, since it
                        // is the section that makes the dialog long enough to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // ScrollView clamps scrollTo to the content height, so scrolling at
                            // once could be cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio245740.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(pArtist != null) {
                        pArtist.setVisibility(View.GONE);
                    }

                    if(headline != null) {
                        headline.setVisibility(View.GONE);
                    }

                    if(separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // in a posted runnable that runs after this call returns.
            if(this.pendingTrackInfoItem != null) {
                final AudioItem selItem = this.pendingTrackInfoItem;
                // Live streams are queried for listener stats unless the URI matches lastBadHtml,
                // in which case the dialog opens straight away with empty stats.
                if(selItem.type.isLiveStream()) {
                    if(this.isNewHtml(selItem.uri)) {
                        this.pendingTrackInfoItem = selItem;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(selItem, stats);
                            }
                        };
                        this.trackInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask.execute(new String[]{selItem.uri});
                    } else {
                        // ListenerStats.empty() is passed so setTrackInfo shows the item title
                        // without a stats block.
                        this.showTrackInfo(selItem, ListenerStats.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = selItem;
                    // A null info leaves every field null; the title then falls back to the item's
                    // own title, and the stream status is cleared. The progress dialog is removed
                    // before dialog 2 is shown.
                    TrackInfoListener listener1 = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // Metadata title first, playlist title when the metadata has none.
                            trackInfoTitle = title != null && title.length() > 0 ? title : selItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are read through a file descriptor; everything else is treated as
                    // remote and fetched by URI.
                    if(selItem.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(listener1);

                        try {
                            String uri = selItem.uri;
                            // The playlist's audio folder is prefixed to the asset path. For
                            // example, folder audio and URI a.mp3 open audio/a.mp3.
                            String folderName = this.playlist != null ? this.playlist.audioFolder : null;
                            if(folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + uri;
                            }

                            // AssetManager.openFd throws an IOException when the asset is missing
                            // or cannot be opened as a descriptor.
                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            ((AssetInfoTask)this.trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the dialog still opens, showing the item's title and
                            // description without metadata.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                // The handler posts these dialog changes to run after
                                // onPrepareDialog returns.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(selItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items pass their URI to the task.
                        this.trackInfoTask = new RemoteInfoTask(listener1);
                        this.trackInfoTask.execute(new String[]{selItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Clears the task state at once, then does all dialog work in a runnable posted to the
     * handler. Empty stats for a live stream record its URI in lastBadHtml, so the next request
     * for it skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio245740.this.removeDialog(3);
                    Radio245740.this.setTrackInfo(item, stats);
                    Radio245740.this.trackInfoScrollY = 0;
                    Radio245740.this.showingTrackInfo = true;
                    Radio245740.this.showDialog(2);
                    // Empty stats are recognised by reference to ListenerStats.empty() or by null,
                    // and only a URI not already recorded is stored.
                    if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && Radio245740.this.isNewHtml(item.uri)) {
                        Radio245740.this.lastBadHtml = item.uri;
                    }
                }
            });
        }

    }

    /**
     * Stats fill the stream status block, while artist, album and year are cleared because stream
     * stats carry none of them. Without stats the title and description come from the item alone.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String status;
        if(stats != null && stats != ListenerStats.empty()) {
            String sep = System.getProperty("line.separator");
            // A non-empty song title goes after a blank line. For example, item "Radio X" and song
            // "Tune" give "Radio X", two line separators, then "Tune".
            if(stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five status lines joined by the line separator: online or offline, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            status = getString(stats.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners}) + sep + getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners}) + sep + getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners}) + sep + getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Binds to AudioService with a START intent unless a bind already exists or is pending. It
     * registers three local receivers, each only while its field is null, so they pair with the
     * unregistering in onStop. It then refreshes the controls, which does nothing until the
     * service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every onStart.
        playbackMode = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
        // running.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        // Receives playback state, now-playing text, position, track change and error broadcasts
        // from the audio service.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives load, not-loaded, save, expand and error results from this screen's playlist
        // manager.
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the play and pause buttons, title and elapsed time from the service state.
        this.updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED triggers a new
     * expansion; a SAVED status reloads the file with the one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus pstatus = Radio245740_PlaylistManager.readStatus(this);
            if(pstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(pstatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition always has the latest scroll row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves the playlist unless the manager is already saving or expanding,
     * cancels cache work and unbinds. It unregisters the receivers and drops the cached title view
     * and seek bar, so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio245740_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds while a bind is still pending too, and clears both flags so the next onStart
        // binds again.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch so its listener cannot open dialogs on a destroyed activity,
     * then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A primary colour of -1 leaves the controls background alone; the title text colour is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Sets textColor and themeColor, then tints the play, pause and stop icons and colours the
     * title and time text with textColor.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's primary colour. If the theme attribute cannot be
        // resolved, textColor keeps its previous value.
        if(color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // themeColor starts as textColor and is replaced by the theme's secondary colour, computed
        // against textColor, when the toolbar theme resolves.
        themeColor = textColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(textColor);
        }

        titleView = (TextView)this.findViewById(R.id.time_current);
        if(titleView != null) {
            titleView.setTextColor(textColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * Saves the info dialog fields, the pending item, the refresh flags and the title. The
     * dialog's scroll offset is read live and saved only while the dialog is showing; otherwise
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the dialog view now, because trackInfoScrollY only changes when
        // the dialog is refilled.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView1 = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView1 != null) {
                trackInfoScrollY = scrollView1.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is keeping this instance's data; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Prev and next either go
     * to the service or only move the local index. The shuffle indicator toggles the mode, and the
     * repeat indicator cycles it.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            Intent svcIt;
            // Play always hands the screen list to the service first, so pressing play after
            // browsing another list switches the service to this one.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    svcIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist; otherwise the playlist's current
                    // index is sent.
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    svcIt.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                    svcIt.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    this.startService(svcIt);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    svcIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIt);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    svcIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIt);
                }
            } else {
                Playlist.ShuffleMode mode;
                // When the service is playing this list, the service moves to the previous or next
                // track. Otherwise only the screen list's index moves and the rows are redrawn
                // without starting playback.
                if(viewId == R.id.prev) {
                    if(isPlayingPlaylist()) {
                        svcIt = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(svcIt);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.next) {
                    if(isPlayingPlaylist()) {
                        svcIt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(svcIt);
                    } else if(playlist != null) {
						Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(advanceReason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL turns it back to SEQUENTIAL.
                    mode = getPlaylistMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        this.setPlaylistMode(mode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setPlaylistMode(mode, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(viewId == R.id.indicator_repeat) {
					// A missing playlist or repeat mode counts as OFF. Each tap moves OFF to
					// ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a toast
					// for each.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    }
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state. It works on a background thread and returns whether any record changed; onPostExecute
     * then redraws the list unless the task was cancelled. activity must be set before execute,
     * because doInBackground reads it at once.
     */
    final class CacheTask extends AsyncTask {
        Radio245740 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Wi-Fi and connectivity are sampled once for the whole pass.
                boolean wifi = NetworkUtils.isWifi();
                boolean connected = NetworkUtils.isOnline();
                if(activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, an empty item stands in as the current
                    // one. Its match result never matters then, because every later check also
                    // tests playingPlaylist.
                    if(playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled on each item, so onStop's cancel stops the pass
                    // between items.
                    int numItems = activity.playlist.size();

                    for(int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            CacheItem.CacheState cacheState;
                            // Only items the cache service already has a saved record for are
                            // reconciled.
                            if(activity.audioCacheService.isItemSaved(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned item keeps its pin only on Wi-Fi with its file present;
                                // otherwise the pin is cleared.
                                if(cacheItem.pinned) {
                                    boolean fileExists = wifi && Radio245740.hasFile(activity, cacheItem.fileName);
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        refreshList = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is pinned on Wi-Fi with its file
                                    // present; otherwise its state drops back to NONE. For
                                    // example, a downloaded item checked while off Wi-Fi is reset
                                    // to NONE.
                                    boolean isPinned = wifi && Radio245740.hasFile(activity, cacheItem.fileName);
                                    if(isPinned) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        refreshList = true;
                                    }
                                }

                                cacheState = cacheItem.state;
                                // Queued downloads are requested again while online, except for
                                // live streams and items that are not downloadable.
                                if(connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on any row other than the
                                    // service's current track is turned into STOPPED.
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its mark
                            // alone.
                            if(playingPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and download checks run; no playback
                    // states are touched.
                    int numItems = activity.playlist.size();

                    for(int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(activity.audioCacheService.isItemSaved(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if(cacheItem.pinned) {
                                    boolean fileExists = wifi && Radio245740.hasFile(activity, cacheItem.fileName);
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        refreshList = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPinned = wifi && Radio245740.hasFile(activity, cacheItem.fileName);
                                    if(isPinned) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // The Boolean result is the refreshList flag from doInBackground; a cancelled task
            // never redraws.
            Boolean refreshList = (Boolean)param;
            if(!this.isCancelled()) {
                if(refreshList.booleanValue() && activity.recyclerView != null) {
                    RecyclerView v = activity.recyclerView;
                    if(v != null) {
                        RecyclerView.Adapter adapter = v.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. State
     * changes also redraw the whole list so the row markers follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs per broadcast, so messages about another screen's playlist leave
            // these controls untouched.
            if(isPlayingPlaylist()) {
                String state;
                if("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                    intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                    // constant; any other value throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Playing refreshes the controls, shows pause and starts the time blinker
                        // with the time view visible.
                        case Playing:
                            isSeekBarEnabled();
                            isTimeDisplayEnabled();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if(titleBlinker != null && currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the seek bar and time to zero and shows play. It clears
                        // the title unless the title is already the no_track text.
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(titleBlinker != null && currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button at
                        // once, before playback begins.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if(titleBlinker != null && currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Paused shows play and stops the blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(titleBlinker != null) {
                                titleBlinker.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // recyclerView is used without a null check here, so this relies on onCreate
                    // having found the list view.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0, so a broadcast without it resets the time
                    // display.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isTimeDisplayEnabled();
                        int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the title already reads no_track.
                    if(state != null && state.length() != 0) {
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            state = "";
                        }
                    } else {
                        state = getString(R.string.no_track);
                    }

                    setTrackTitle(state);
                } else if(!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action) && "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                    if(state != null) {
                        setTrackTitle(state);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the screen list and is
     * synced with the service. A failed load starts an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playLoadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist pl;
            if("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the previous screen list. The service adopts the new list only if it
                // had none or was playing the old version.
                playLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = RepeatMode_OFF();
                // Also read before the replacement, so the new list inherits the shuffle mode of
                // the list it replaces.
                shuffleMode = getPlaylistMode();
                pl = Radio245740_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter swap, so autoplay in
                    // updatePlaylistAdapter sees the service already holding this list.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // A loaded list is written back at once, which restarts the file's age count
                    // for the next load.
                    savePlaylist();
                    if(playLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }

                    isAudioCacheEnabled();
                }
            } else {
                // A missing or too-old saved file leads to a full expansion from the array
                // resources.
                if("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same order as the loaded branch, without the save, because the expansion
                    // request already asked the manager to save. The spinner is hidden even when
                    // no list came back.
                    playLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    repeatMode = RepeatMode_OFF();
                    shuffleMode = getPlaylistMode();
                    pl = Radio245740_PlaylistManager.getLoadedPlaylist();
                    if(pl != null) {
                        playlist = pl;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncWithServicePlaylist(playlist);
                        updatePlaylistAdapter();
                        if(playLoadedPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }

                        isAudioCacheEnabled();
                    }

                    hideRefreshProgress();
                } else if(!"com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                    if(status != null) {
						// valueOf throws for a status string that names no PlaylistStatus
						// constant.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }
}
