/*
 * Runs a radio playlist screen. It shows a playlist in a RecyclerView, plays tracks through a
 * bound AudioService, and asks Radio245730_PlaylistManager (a started service) to load, expand and
 * save the playlist file. onCreate either builds the playlist straight from resource arrays or
 * sends a LOAD request; the manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, a service sync and a list refresh. onStart binds the audio service
 * and registers three receivers, and onStop saves, unbinds and unregisters them, so these two
 * calls must stay paired. Playback changes come back through AudioServiceReceiver, which drives
 * the title, elapsed time, blinking and play/pause buttons. Track-info dialogs, ringtone setting
 * with its permission round trips, downloads and sharing start from the per-track context menu.
 */
package com.beldanix.show.de.piolin.radio;

import android.Manifest;
import android.app.AlarmManager;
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

public class Radio245730 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener
{
    // context menu groups
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Each context-menu entry carries its action in the group id and the track index in the item
     * id; onContextItemSelected reads both back with getGroupId and getItemId, so these values
     * must stay distinct from each other.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * The download, play, pause, stop, clear and delete groups below are dispatched in
     * onContextItemSelected like the groups above, each acting on the track index carried in the
     * item id.
     */
    private static final int START_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int START_PLAY_MENU_GROUP = 14;
    private static final int RESTART_PLAY_MENU_GROUP = 15;
    private static final int START_PAUSE_PLAY_MENU_GROUP = 16;
    private static final int START_STOP_PLAY_MENU_GROUP = 17;
    private static final int START_STOP_CLEAR_MENU_GROUP = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP = 19;

    // dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the deprecated showDialog family: GET_TRACK_INFO_DIALOG is the progress dialog whose
     * onPrepareDialog starts the lookup, and TRACK_INFO_DIALOG shows the result. Both are created
     * once by onCreateDialog and refilled by onPrepareDialog on every show.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must not
     * collide with the request codes 1, 2 and 3 that requestSetAudio passes to requestPermissions,
     * because those are reused as ringtone types.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * sees it and starts the spinner then. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for playlists that
     * can be expanded through the playlist manager.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and is only cleared in onStop, so onStart
     * binds again only after a matching onStop; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean retainingInstance;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean titleVisible = false;
    /**
     * Ringtone request waiting for a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * with the track index beside it. Both are -1 when nothing is pending and are reset on every
     * exit from the permission flows.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Binding callback for AudioService. On connect it refreshes the playback controls, reconciles
     * this screen's playlist with the one the service already holds, and then runs any autoplay
     * request that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service that may give null, which is why every
            // later step tests audioService before using it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service was already doing when the screen came back.
            updatePlaybackUi();

            if (audioService != null)
            {
                // A paused track on this playlist should not blink, so the blink started elsewhere
                // is stopped here.
                if (isCurrentPlaylistActive())
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    // Three cases: the service holds a non-empty playlist that is the same as
                    // ours, so we adopt the service's instance and keep its current index and
                    // state; the service holds a non-empty different playlist, which is left alone
                    // until the user plays something; or the service has none or an empty one, so
                    // ours is handed over.
                    if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
                    {
                        if (playlist.isSameAs(oldPlaylist))
                        {
                            // Adopting the service's object means later changes to index or modes
                            // on either side affect one shared playlist, and the adapter is
                            // pointed at that same instance.
                            playlist = oldPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();

                            if (playlistAdapter != null)
                                playlistAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over autoPlayFirst. Both
                    // are cleared after playing so a later rebind does not start playback again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else
                        if (autoPlayFirst)
                        {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it stores the service, selects the shared
     * cache file and merges this activity's own cache file into it; on disconnect it drops the
     * flag and the handle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The current cache file is chosen before the merge, so loadAndMerge runs against
            // "audio_cache.dat" with entries from "Radio245730_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245730_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };
    /**
     * True while the track-info dialog is on screen; saved with the instance state, and onCreate
     * uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so a
     * rotation during a lookup restarts the lookup when the progress dialog is shown again.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose stats request failed. It is volatile because the stream
     * callbacks write it and the dialog code reads it; a matching uri skips the network query.
     */
    volatile String lastBadHtml;
    /**
     * Passed to AppLabels.getLabel to build the fallback share text when an item description comes
     * out empty.
     */
    int labelIndex = -1;
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private Toast toast = null;
    private int accentColor;
    /**
     * Placeholder until applyThemeColor replaces it with the theme's primary color or the toolbar
     * swatch.
     */
    private int toolbarColor = -536870913;
    private int accentDarkColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoPlayFirst;
    private MenuItem refreshMenuItem;
    private CacheConnectionHandle cacheConnectionHandle;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means no autoplay request. Consumed by
     * refreshList or the service connection, whichever can play first.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    // toggles the elapsed time on and off
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself on the seek bar if there
     * is one, otherwise on the time view, and stops rescheduling as soon as isPlaying is false. A
     * position of -1 means no position is known, and the time reads "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int progress;

                if (seekBar != null)
                {
                    progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    progress = audioService.getPosition();

                    if (progress != -1)
                        setTimeText(TimeFormatter.format(progress));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Before API 23 (M) writing system settings needs no special grant, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * Remembers the ringtone request, then asks the user to open the system write-settings screen.
     * When the user returns, onActivityResult re-checks the grant and resumes through
     * requestSetAudio; declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int whichType, final int whichTrack)
    {
        pendingType = whichType;
        pendingIndex = whichTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the manage write settings activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the system screen open on this app's own
                                // entry instead of the general list.
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user decided to do nothing
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }
    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE reports the device as
     * unable to take a ringtone.
     */
    private boolean isTelephonyDevice()
    {
        // wifi-only (non-telephony) devices can't have a ringtone set
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Gate for most playback UI: true only when both playlists exist and isSameAs says the service
     * is working on this screen's list.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item. A title is followed by album, artist and year in
     * parentheses, separated by commas, and remote items then get their uri after a space. For
     * example title "Jazz", album "Live", no artist, year "1999" on a remote item gives "Jazz
     * (Live, 1999) " plus the uri. Without a title, only the uri is used.
     */
    private String describeItem(AudioItem item)
    {
        String fullName = "";
        String url;

        if (item != null)
        {
            fullName = item.title;

            // The untitled branch uses the uri alone, for local and remote items alike, and adds
            // no album, artist or year details.
            if ((fullName == null) || (fullName.length() <= 0))
            {
                url = item.uri;

                if ((url == null) || (url.length() <= 0))
                    fullName = "";
                else
                    fullName = item.uri;
            }
            else
            {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean haveAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean haveArtist = ((artistName != null) && (artistName.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear)
                {
                    fullName += " (";

                    if (haveAlbum)
                    {
                        fullName += albumName;

                        if (haveArtist)
                            fullName += ", " + artistName;

                        if (haveYear)
                            fullName += ", " + year;
                    }
                    else
                        if (haveArtist)
                        {
                            fullName += artistName;

                            if (haveYear)
                                fullName += ", " + year;
                        }
                        else
                            if (haveYear)
                                fullName += year;

                    fullName += ")";
                }

                if (item.isRemote())
                {
                    if (fullName.length() > 0)
                        fullName += " ";

                    fullName += item.uri;
                }
            }
        }

        // The assembled name is always passed through the listening_to format string, including
        // the empty name produced for a null item.
        return getString(R.string.listening_to, fullName);
    }
    /**
     * Ensures WRITE_EXTERNAL_STORAGE before handing the track to setRingtone. The ringtone type
     * (1, 2 or 3) doubles as the permission request code, which is how onRequestPermissionsResult
     * knows which kind of sound to set for pendingIndex.
     */
    private void requestSetAudio(final int whichType, final int whichTrack)
    {
        pendingType = whichType;
        pendingIndex = whichTrack;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the request waits behind a confirm
            // dialog; otherwise the permission is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio245730.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(
                        Radio245730.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichType);
        }
        else
        {
            // With permission already held the sound is set at once. Type 1 maps to TYPE_RINGTONE,
            // 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value sets nothing but still
            // clears the pending request.
            switch (whichType)
            {
                case 1: setRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(whichTrack, RingtoneManager.TYPE_ALARM); break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.LOAD", null,
                this, Radio245730_PlaylistManager.class);

        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245730_playlist.json");
        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }
    /**
     * Completion path for stream lookups and asset errors. The task and pending item are cleared
     * at once so a save or cancel does not restart the lookup, while the dialog swap is posted to
     * the handler created with the activity, so it runs on that handler's thread.
     */
    private void onTrackInfoReady(final AudioItem item, final ListenerStats result)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed, not just dismissed, so the next
                            // track-info request builds a fresh one and onPrepareDialog starts a
                            // new lookup.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            setTrackInfo(item, result);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                            isDifferentFromLastBad(item.uri);
                        }
                    }
            );
    }
    /**
     * Fills the dialog fields from stream statistics. With real stats the title gets the current
     * song after a blank line, for example "Radio X" and song "Band - Tune" give "Radio X", two
     * line separators, then "Band - Tune", and the stats go into the shoutcast section.
     */
    private void setTrackInfo(AudioItem item, ListenerStats result)
    {
        String info;

        // A null result, or one that is the same object as ListenerStats.empty(), gives a
        // title-only dialog.
        if ((result != null) && (result != ListenerStats.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // A non-zero online field counts as online. The lines are joined with the platform
            // line separator.
            info = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }

        // Artist, album and year are cleared so values left from an earlier asset lookup do not
        // show in a stream's dialog.
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Applies the shuffle mode to the screen's playlist and to the service's playlist, which may
     * be the same object, then stores its enum name under "PLAYLIST_MODE" where getShuffleMode
     * reads it first. commit writes synchronously before the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }
    /**
     * Applies the repeat mode through the service and on the local playlist, and stores its enum
     * name under "REPEAT_MODE" in the shared audio preferences.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }
    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Shows pause instead of play only when the service is playing this screen's playlist. For
     * example, while the service plays another playlist, play stays visible here. Views are looked
     * up lazily because onStop clears some cached references.
     */
    private void updatePlayButtons(boolean isPlayingNow)
    {
        boolean hidePlay = isPlayingNow && isCurrentPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility((hidePlay ? View.GONE : View.VISIBLE));

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility((hidePlay ? View.VISIBLE : View.GONE));
    }
    /**
     * False without a cache service or with a null or empty path; otherwise asks the service where
     * the item is stored and checks that the file is really on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }
    /**
     * True for a non-null uri that differs from the last stream whose stats failed; used to avoid
     * querying a stream that has just failed.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }
    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position. If
     * the service holds a different playlist that is not the same list, nothing changes. If the
     * service list's current index still points at the playing item, that index number is reused;
     * otherwise the playing item is searched in the new list, first as an item and then by its
     * uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds this screen's old playlist object, the index
                // matching is skipped and only the playback state is carried over.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int matchingItem = servicePlaylist.getCurrentIndex();

                    if ((matchingItem == -1) || !AudioItem.areSame(servicePlaylist.getItem(matchingItem), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            matchingItem = newPlaylist.indexOf(currentItem);

                            if (matchingItem == -1)
                                matchingItem = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            matchingItem = -1;
                    }

                    // A match of -1 or out of range leaves the new playlist's current index as it
                    // was built.
                    if (newPlaylist.isValidIndex(matchingItem))
                        newPlaylist.setCurrentIndex(matchingItem);
                }

                // Copying the service's state keeps the list's play markers right, since the new
                // playlist object has not been played yet.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * One Toast is reused, so quick repeated messages replace the text on screen instead of
     * queueing a row of toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Colors the playback controls. An argument of -1 means use the primary color of the toolbar
     * theme attribute; any other value is used as given. accentDarkColor starts as the toolbar
     * color and takes the theme's secondary color when the theme resolves.
     */
    private void applyThemeColor(int newColor)
    {
        if (newColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
        }
        else
            toolbarColor = newColor;

        accentDarkColor = toolbarColor;
        int darkThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (darkThemeId != 0)
            accentDarkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, darkThemeId), toolbarColor);

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackText = (TextView) findViewById(R.id.track_title);

        if (trackText != null)
            trackText.setTextColor(toolbarColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setTextColor(toolbarColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for the ringtone type. It then starts SetRingtoneService with the item, the
     * playlist's audio folder and the type. Each failed check shows a long toast and stops.
     */
    private void setRingtone(final int whichTrack, final int ringtoneType)
    {
        if (!isExternalStorageMounted())
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(whichTrack))
                    item = playlist.getItem(whichTrack);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the phone ringtone is refused there.
                    if (!isTelephonyDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    /**
     * The time view is looked up lazily, and updates are skipped when the layout has none.
     */
    private void setTimeText(String formattedText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(formattedText);
    }
    /**
     * Moves the playlist cursor first so the adapter can highlight the row, then, only if the
     * adapter has an item there and the service is connected, pushes this playlist to the service
     * and starts it with a play action for that index.
     */
    private void playTrack(int whichTrack)
    {
        // first tell adapter track change has occurred...
        if (playlist != null)
            playlist.setCurrentIndex(whichTrack);

        // ... then if change is valid, send the current playlist to the service
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(whichTrack) : null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", whichTrack);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi set the title again, since it only
            // writes the title while trackTitleView is null.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback then refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }
    /**
     * statusText keeps the last title for the instance state and for the Stopped-state check that
     * compares it to the no_track text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int whichType)
    {
        int typeName;

        switch (whichType)
        {
            case RingtoneManager.TYPE_RINGTONE: typeName = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeName = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + whichType);
        }

        return getString(typeName);
    }
    /**
     * Gives "radio_event": the lowercase activity type with an "_event" suffix.
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty expander playlist with this screen's id and modes is set as the
     * manager's current playlist first, so the manager knows the target before the EXPAND intent
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245730_PlaylistManager.class);

        {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.id = "Radio245730/radio_playlist_22";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = getClass().getName();
            Radio245730_PlaylistManager.setCurrentPlaylist(expander.build());
        }

        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245730_track_files);
        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245730_track_titles);
        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245730_track_descriptions);
        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245730_track_types);
        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245730_playlist.json");
        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }
    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, restores the saved scroll row, and then handles a waiting autoplay request if the
     * service is connected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245730));
        else
        {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean alreadyLoaded = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay fires only while the service is stopped, or when it is paused on a
                // different playlist. A paused copy of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay request at all, the method returns here and leaves the flags
                // untouched.
                if (!autoPlayFirst)
                    return;

                boolean alreadyLoaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded))
                    playTrack(0);
            }

            // Reached after either autoplay branch, so a request is consumed once whether or not
            // it actually played.
            autoPlayFirst = false;
        }
    }
    /**
     * The shared "AudioActivity" file holds the shuffle and repeat modes; scroll position and
     * track state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Precedence: the saved "PLAYLIST_MODE" name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is no longer a ShuffleMode constant throws
     * inside valueOf, is caught, and falls through to the next source.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = ((prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null);

        if (savedMode != null)
        {
            try
            {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
            catch (IllegalArgumentException e)
            {
                shuffleMode = null;
            }
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    /**
     * Scrolls to the saved "listIndex", 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index in the activity's preferences.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    /**
     * Needs the time view already looked up; it is forced visible as blinking starts.
     */
    private void startBlinking()
    {
        if ((blinkController != null) && (timeCurrentView != null))
        {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    private void stopBlinking()
    {
        if (blinkController != null)
            blinkController.stop();
    }
    /**
     * Puts the seek bar at 0 and the time at "0:00", looking the seek bar up if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }
    /**
     * With the refresh item available its action view becomes the progress layout; otherwise the
     * request is deferred until onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Removes the progress view and drops any deferred spinner request, so a menu created later
     * will not start one.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }
    /**
     * Syncs the title, elapsed time and buttons with the service, but only while the service plays
     * this screen's playlist. When playing, one progressRunnable tick is scheduled, and it keeps
     * reposting itself.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isCurrentPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();

                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying())
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);

            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * The playlist object is handed over through the manager's static setter before the SAVE
     * intent, so the manager writes this exact object to "Radio245730_playlist.json".
     */
    private void savePlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.SAVE",
                null, this, Radio245730_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245730_playlist.json");
        Radio245730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    @Override
    public final void onItemClick(int track)
    {
        // Negative positions from the adapter are ignored.
        if (track < 0)
            return;

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the per-track menu with the track index as each item's id. The header falls back to a
     * generic title when the item is missing, and the ringtone entry is offered only where
     * isTelephonyDevice allows it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int track)
    {
        if ((playlist != null) && playlist.isValidIndex(track))
        {
            AudioItem item = playlist.getItem(track);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_MENU_GROUP, track, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isTelephonyDevice())
                contextMenu.add(RINGTONE_MENU_GROUP, track, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(NOTIFICATION_MENU_GROUP, track, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(ALARM_MENU_GROUP, track, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(SHARE_MENU_GROUP, track, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio245730_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    /**
     * Returning false leaves the toolbar color to this activity, which applies the swatch in
     * onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // have activity handle its own toolbar swatch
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
     * Return from the write-settings screen. If the grant now exists and a request is pending, the
     * flow resumes with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        switch (request)
        {
            case WRITE_SETTINGS_RESULT:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingIndex != -1))
                        requestSetAudio(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
        }

        super.onActivityResult(request, result, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Routes the control buttons. Prev and next go to the service when it is playing this
     * playlist; otherwise they only move the local cursor and redraw the list. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                                ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistActive())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                case R.id.indicator_repeat:
                    // A missing playlist is treated as OFF, so the first tap asks for ONE_TRACK.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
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
    /**
     * The item id is the track index set in onCreateItemContextMenu; an id of -1, or an unknown
     * group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();

        if (track != -1)
        {
            int group = item.getGroupId();

            switch (group)
            {
                // The lookup itself starts in onPrepareDialog; here only the target item is
                // recorded and the progress dialog requested.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled)
                    {
                        // Without the write-settings grant the user is sent to the system screen
                        // first; with it, the storage permission step follows.
                        if (canWriteSettings())
                            requestSetAudio(1, track);
                        else
                            requestWriteSettings(1, track);
                    }

                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestSetAudio(2, track);
                        else
                            requestWriteSettings(2, track);
                    }

                    break;
                case ALARM_MENU_GROUP:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestSetAudio(3, track);
                        else
                            requestWriteSettings(3, track);
                    }

                    break;
                // Shares describeItem's text as text/plain; if that text comes out empty the app
                // label is used in the listening_to template instead.
                case SHARE_MENU_GROUP:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        AudioItem audioItem;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(track);

                            if (audioItem != null)
                            {
                                String toShare = describeItem(audioItem);

                                if (toShare.length() == 0)
                                    toShare = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                // Only downloadable items that are not live streams are fetched. A connected cache
                // service is called directly; otherwise a DOWNLOAD intent starts the service with
                // autoplay off.
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            if (audioItem.isDownloadable())
                                if (!audioItem.type.isLiveStream())
                                {
                                    Intent intent;

                                    if (audioCacheService != null)
                                        audioCacheService.requestDownload(audioItem.uri, false);
                                    else
                                    {
                                        intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                    }

                    break;
                // Downloads the item and plays it when the download finishes. The play intent
                // carries the track index, playlist id, manager prefix and title, plus a load
                // intent for the saved playlist, all wrapped in a PendingIntent that the cache
                // service fires on completion.
                case START_DOWNLOAD_AND_PLAY_MENU_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            if (audioItem.isDownloadable())
                                if (!audioItem.type.isLiveStream())
                                {
                                    // the item is played as soon as its download is complete
                                    int requestCode = RequestCodes.next();
                                    // Only a local alias of the current playlist reference; the id
                                    // is read from it once.
                                    Playlist playlistCopy = playlist;
                                    String itemTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                            null, this, AudioService.class);

                                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", track);
                                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

                                    if (playlistCopy != null)
                                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                                playlistCopy.id);

                                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio245730_PlaylistManager.getActionPrefix());

                                    if ((itemTitle != null) && !itemTitle.isEmpty())
                                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", itemTitle);

                                    Intent loadIntent = Radio245730_PlaylistManager.createLoadIntent(this,
                                            "Radio245730_playlist.json");

                                    // Two separate RequestCodes.next() values keep the load
                                    // PendingIntent and the play PendingIntent from matching each
                                    // other. The load intent lets the play request reload the
                                    // saved playlist.
                                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    // A null PendingIntent means the download is not started and
                                    // the user sees the service error toast.
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (pendingIntent != null)
                                    {
                                        if (audioCacheService != null)
                                            audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                        else
                                        {
                                            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                    }

                    break;
                // Cancelling needs a connected cache service; without one the request is ignored.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                case START_PLAY_MENU_GROUP:
                case RESTART_PLAY_MENU_GROUP:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when this playlist is the service's and the track is its current
                // one; otherwise nothing happens.
                case START_PAUSE_PLAY_MENU_GROUP:
                    if (audioService != null)
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            // Pause and stop act only when this playlist is the service's and
                            // the track is its current one.
                            if (playlist.isSameAs(servicePlaylist))
                                if (playlist.isCurrentIndex(track))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                        }

                    break;
                case START_STOP_PLAY_MENU_GROUP:
                    if (audioService != null)
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();

                            if (playlist.isSameAs(servicePlaylist))
                                if (playlist.isCurrentIndex(track))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                        }

                    break;
                // For the current track of the active playlist the service seeks to 0. The cached
                // size is reset to 0 for this track whenever the cache service is connected, and
                // the list is redrawn when either happened.
                case START_STOP_CLEAR_MENU_GROUP:
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameAs = playlist.isSameAs(servicePlaylist);

                        // seek position is only reset for the current track of the current playlist
                        boolean doit = sameAs && playlist.isCurrentIndex(track);

                        if (doit)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(track), 0);
                        }
                        else
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(track), 0);

                        if (doit || (audioCacheService != null))
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                // Deletes the cached copy, through the connected service or by a DELETE intent
                // when there is none.
                case DELETE_DOWNLOAD_MENU_GROUP:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null)
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
    /**
     * Setup order: controls inflated, buttons wired, list created, instance state restored,
     * autoplay read from the intent, playlist source chosen, then the banner, rotation and theme
     * colors. The list and its layout manager must exist before refreshList can run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245730_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id the inflated layout already has.
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean getTrackInfoAvailable;

        // A non-null pendingItem means a lookup was running when the state was saved; the progress
        // dialog comes back and onPrepareDialog starts the lookup again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                getTrackInfoAvailable = true;
            else
                getTrackInfoAvailable = false;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            getTrackInfoAvailable = false;
        }

        intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Unless the manager is busy, an expandable list is loaded through the manager. Otherwise
        // the list is built synchronously from resources and shown immediately.
        if (!Radio245730_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245730_track_types, R.array.Radio245730_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean useCached = false;

                if (showingTrackInfo || getTrackInfoAvailable)
                    useCached = true;

                // Restoring a track-info dialog loads the saved file with a max age of 0;
                // otherwise a file up to one day old (AlarmManager.INTERVAL_DAY milliseconds) is
                // accepted.
                loadPlaylist(useCached ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else
            {
                // The non-expandable playlist is built right here from the four resource arrays
                // with the saved shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Radio245730/radio_playlist_22";
                expander = expander.withResources(this,
                        R.array.Radio245730_track_files,
                        R.array.Radio245730_track_titles,
                        R.array.Radio245730_track_descriptions,
                        R.array.Radio245730_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandability is computed; after a restore the saved flags are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245730_track_types, R.array.Radio245730_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager is already expanding, so the refresh spinner is shown, or deferred until
            // the menu exists.
            if (Radio245730_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColor for the theme's toolbar color until a swatch arrives.
        applyThemeColor(-1);
    }
    /**
     * Builds the two dialogs once; the framework keeps them until removeDialog. The progress
     * dialog's cancel stops the lookup and removes the dialog so the next request makes a new one.
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id)
                                    {
                                        // OK and cancel both clear the flag so a later save does
                                        // not restore a closed dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    /**
     * Share appears as a toolbar icon only when shareVisible is set, and refresh only when
     * needRefreshAction is set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Menu actions. Refresh saves the scroll row and then expands the playlist. Share uses the
     * service's now-playing text unless it is the no_track placeholder, adding the uri for remote
     * items, and otherwise falls back to the current playlist item. Shuffle entries leave result
     * false, so the superclass is also asked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        boolean result = false;

        switch (menuItem.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
            {
                String toShare = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0))
                        if (!title.equals(getString(R.string.no_track)))
                            toShare = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                        if (audioItem.isRemote())
                        {
                            if (toShare.length() > 0)
                                toShare += " ";

                            toShare += audioItem.uri;
                        }
                }
                else
                    if (playlist != null)
                        if (playlist.getCurrentIndex() != -1)
                            toShare = describeItem(playlist.getCurrentItem());

                // Empty text, for example when nothing plays and no item is current, becomes the
                // app label in the listening_to template.
                if (toShare.length() == 0)
                    toShare = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
        }

        return (result || super.onOptionsItemSelected(menuItem));
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Saving in onPause keeps the scroll row and track state even if the process is then
        // killed.
        saveScrollPosition();
        retainingInstance = false;
    }
    /**
     * The info dialog gets its title, and each of artist, album, year, stream stats and
     * description shows its heading, divider and text only when that value is non-empty. The
     * progress dialog starts the right lookup for the pending item: stream stats, asset tags or
     * remote tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo)
                    if (trackInfoView != null)
                    {
                        TextView buffer;
                        View separator;
                        TextView text;
                        buffer = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (buffer != null)
                            buffer.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                        separator = trackInfoView.findViewById(R.id.artist_heading);

                        View line = trackInfoView.findViewById(R.id.artist_line);

                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (text != null)
                            {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (separator != null)
                                separator.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        separator = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (text != null)
                            {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (separator != null)
                                separator.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        separator = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (text != null)
                            {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (separator != null)
                                separator.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (text != null)
                            {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (separator != null)
                                separator.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        separator = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (text != null)
                            {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                if (scroll != null)
                                    scroll.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                        else
                        {
                            if (separator != null)
                                separator.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (text != null)
                                text.setVisibility(View.GONE);
                        }
                    }

                break;
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose stats failed last time skips the network: the title-only
                        // dialog opens at once with empty stats.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            onTrackInfoReady(item, ListenerStats.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        AssetInfoCallback callback = new AssetInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String assetName = item.uri;
                                String possibleAudioFolderName = playlist != null ? playlist.audioFolder : null;

                                // The playlist's audio folder prefixes the asset name, for example
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if ((possibleAudioFolderName != null) && !"".equals(possibleAudioFolderName))
                                    assetName = possibleAudioFolderName + "/" + assetName;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the error callback is posted, which opens a title-only dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new AssetErrorCallback(this, item));
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new NoItemCallback(this));

                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 are the ringtone types passed by requestSetAudio; a grant sets that
     * sound for pendingIndex. Pending state is cleared on every path, including a denial and
     * unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] result)
    {
        switch (request)
        {
            case 1:
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if ((result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(request, permissions, result);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }
    /**
     * Coming back to an expandable playlist, the manager's status decides: EXPANDED triggers a new
     * expansion, SAVED reloads a file up to a day old, and other states do nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio245730_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(AlarmManager.INTERVAL_DAY);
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
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys here must match those read in onCreate. The description scroll is read from the live
     * view only while the dialog is showing; otherwise the last stored value is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Reads the player type, binds to AudioService unless a bind is already up or pending, and
     * registers the three receivers. Each receiver field is null after onStop, so it is registered
     * once per start.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");

            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }
    /**
     * Reverses onStart. The playlist is saved only if the manager is not already saving or
     * expanding it. Dropping the cached title and seek bar views makes the next updatePlaybackUi
     * and resetProgress look them up and refresh the title.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
            if (!Radio245730_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Any swatch other than 0xffffffff colors the controls background; the toolbar swatch always
     * goes through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarSwatchRgb)
    {
        if (swatchRgb != 0xffffffff)
        {
            accentColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(accentColor);
        }

        applyThemeColor(toolbarSwatchRgb);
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Reacts to AudioService broadcasts, but only while the service is working on this screen's
     * playlist. The STATE extra must name an AudioService.PlaybackState constant, since valueOf
     * throws on other values.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
                return;

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        startBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    // Stopping clears the title unless it already shows the no_track text, and the
                    // elapsed time keeps blinking at "0:00".
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();

                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws every row so the per-track state markers follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
                {
                    int position;

                    if (seekBar != null)
                    {
                        position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else
                    if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String streamTitle = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                        // Empty text shows the no_track placeholder. While stopped, new text is
                        // replaced with an empty title unless the title already shows no_track.
                        if ((streamTitle == null) || (streamTitle.length() == 0))
                            streamTitle = getString(R.string.no_track);
                        else
                            if ((audioService != null)
                                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null)
                                    && !statusText.equals(getString(R.string.no_track)))
                                streamTitle = "";

                        setTrackTitle(streamTitle);
                    }
                    else
                        if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                            if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
                            {
                                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");

                                if (errorMessage != null)
                                    setTrackTitle(errorMessage);
                            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(broadcastAction);
        }
    }
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist
     * with repeat OFF and the saved shuffle, sync it into the service and redraw. LOADED also
     * saves it; NOT_LOADED falls back to expanding; EXPANDED and an ERROR_EXPANDING status stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one; a service with no playlist counts as a match.
                boolean sameAsLoaded = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio245730_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service had this list or none, the new object is handed over again
                    // after syncServicePlaylist.
                    if (sameAsLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                        if (isCurrentPlaylistActive())
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                                stopBlinking();
                }
            }
            else
                if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
                {
                    expandPlaylist();
                }
                else
                    if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
                    {
                        boolean sameAsLoaded = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loaded = Radio245730_PlaylistManager.getCurrentPlaylist();

                        if (loaded != null)
                        {
                            playlist = loaded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();

                            if (sameAsLoaded)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        // The refresh spinner started by expandPlaylist stops here even if
                        // getCurrentPlaylist returned nothing.
                        stopRefreshAnimation();
                    }
                    else
                        if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
                        {

                        }
                        else
                            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
                            {
                                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");

                                if (status != null)
                                {
                                    // The STATUS extra must name a PlaylistStatus constant, since
                                    // valueOf throws on other values.
                                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);

                                    switch (statusType)
                                    {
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
     * Receives stream stats for one item and forwards them to onTrackInfoReady. A failure records
     * the stream's uri in lastBadHtml; a success clears that record only if it names this same
     * stream.
     */
    private static class StreamInfoCallback implements StreamInfoTask.Listener
    {
        final AudioItem item;
        final Radio245730 owner;

        StreamInfoCallback(Radio245730 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStatsError(String url, int responseCode)
        {
            // remember the failing stream so that it is not queried again
            owner.lastBadHtml = item.uri;
            owner.onTrackInfoReady(item, ListenerStats.empty());
        }

        @Override
        public final void onStatsLoaded(ListenerStats result)
        {
            if ((owner.lastBadHtml != null) && owner.lastBadHtml.equals(item.uri))
                owner.lastBadHtml = null;

            owner.onTrackInfoReady(item, result);
        }
    }

    /**
     * Shows the item's tags. A failed asset or remote lookup (null info) still shows the dialog,
     * with the title only.
     */
    private static class AssetInfoCallback implements TrackInfoListener
    {
        /**
         * Fills the info fields straight from the callback. A null info gives empty artist, album
         * and year, and the stream section is cleared so earlier stream stats do not show.
         */
        final AudioItem item;
        final Radio245730 owner;

        AssetInfoCallback(Radio245730 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            owner.trackInfoTask = null;
            owner.pendingItem = null;
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = (info != null) ? info.artist : "";
            owner.trackInfoAlbum = (info != null) ? info.album : "";
            owner.trackInfoYear = (info != null) ? info.year : "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset cannot be opened; empty stats make onTrackInfoReady show a title-only
     * dialog.
     */
    private static class AssetErrorCallback implements Runnable
    {
        private final AudioItem item;
        private final Radio245730 owner;

        AssetErrorCallback(Radio245730 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run()
        {
            owner.onTrackInfoReady(item, ListenerStats.empty());
        }
    }

    /**
     * Posted when the progress dialog opens without an item, so the dialog goes away on its own.
     */
    private static class NoItemCallback implements Runnable
    {
        private final Radio245730 owner;

        NoItemCallback(Radio245730 owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk, the network and
     * playback. It returns whether any record changed, and onPostExecute then redraws the list.
     * owner must be set before execute, because doInBackground reads the playlist and services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio245730 owner;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // isOnline is what permits queued downloads here; isWifi together with a file on
                // disk decides whether pins are kept.
                boolean wifi = NetworkUtils.isWifi();
                boolean mobile = NetworkUtils.isOnline();

                if (owner.audioService != null)
                {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, no item is current. AudioItem.empty()
                    // stands in so isSameAs() has something to compare with.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (owner.audioCacheService.isItemSaved(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            // A pinned item stays pinned only on Wi-Fi with its file on disk. An
                            // unpinned DOWNLOADED item is pinned under the same condition and
                            // otherwise reset to NONE.
                            if (cacheItem.pinned)
                            {
                                if (!(wifi && owner.cachedFileExists(cacheItem.fileName)))
                                {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifi && owner.cachedFileExists(cacheItem.fileName))
                                    owner.audioCacheService.setItemFlag(url, true);
                                else
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are requested again while online, if they are
                            // downloadable and not live. PLAYING or STREAMING records on a track
                            // that is not the current one become STOPPED.
                            if (mobile && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    owner.audioCacheService.requestDownload(audioItem.uri, false);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isSamePlaylist || !isCurrentTrack))
                            {
                                owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the service, whether or not it was
                        // saved before: STREAMING or PLAYING while playing, PAUSED while paused,
                        // and no change when stopped.
                        if (isSamePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState newState;

                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!owner.audioService.isPaused())
                                    continue;

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            owner.audioCacheService.setItemState(url, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service no item is current, so only the pin and DOWNLOADED rules
                    // run.
                    int size = owner.playlist.size();

                    for (int index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String url = audioItem.uri;

                            if (owner.audioCacheService.isItemSaved(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (wifi && owner.cachedFileExists(cacheItem.fileName))
                                        owner.audioCacheService.setItemFlag(url, true);
                                    else
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return (changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only when the pass was not cancelled, something changed, and the
            // list view still exists.
            if (!isCancelled() && changed && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
