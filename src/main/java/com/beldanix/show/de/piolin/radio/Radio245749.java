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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the list adapter, so list rows call straight back into playTrackAt and
 * onCreateItemContextMenu.
 */
public class Radio245749 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker activityRegistry = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a background color other than -1, and used
     * to paint the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing, so it can
     * be saved in the bundle and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * control path tests it for null because it is null until the first connection.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and registers it,
     * onStop unregisters it and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Written by audioCacheConnection; when audioCacheService is null, the context-menu download
     * and delete paths send intents to the cache service instead of calling it directly.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which must run before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync walk does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, then refilled by onPrepareDialog each time the
     * dialog is shown and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; it is saved on recreation, restored by a post in
     * onPrepareDialog and reset to 0 whenever new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The track* strings feed dialog 2; onPrepareDialog hides every row except the title whose
     * string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; it is set from the context menu, consumed by
     * onPrepareDialog for dialog 3, cleared when a result or error arrives, and saved as
     * GettingTrackInfo so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight for dialog 3; cancelling the progress dialog and onDestroy both cancel
     * it with interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because the stream-stats error callback writes it and the main thread reads it; it
     * holds the URI of the last stream whose stats fetch failed.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is pending, the next service connection or list refresh
     * starts track 0.
     */
    private boolean playlistNeedsRefresh;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null while no options menu exists or when needRefreshAction removed
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; it is saved
     * so recreation can restore the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after a connection or manager broadcast it may be replaced by the
     * service's instance or the manager's, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle audioCacheReceiverState;
    /**
     * The view fields below are looked up lazily with findViewById and cached; onStop resets
     * trackTitleView and seekBar so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to AppLabels.getLabel to build fallback share text when no track description is
     * available; it stays -1 here.
     */
    int pendingPlayIndex = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is
     * outstanding, and -1 otherwise; it doubles as the request code for requestPermissions.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row to act on once the permission arrives; reset to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingTrackItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single reused Toast, so each new message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * overwrites this default.
     */
    private int playIconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * audioServiceBound is true between onServiceConnected and onServiceDisconnected;
     * bindRequested marks a bindService call already made, so onStart never binds twice and onStop
     * unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean showShareMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showRingtoneMenu = false;
    private boolean showShareAction = false;
    /**
     * Toggled on each blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted from background task callbacks run on the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing once the playlist and service are both ready; read from the
     * AutoPlayTrack intent extra and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the UI to the audio service and reconciles the two playlists when the connection comes
     * up.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // get() on serviceRef may yield null, which is why the following steps test
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Refreshes the title, time and buttons before the playlist hand-over so the controls
            // match the service's current state at once.
            updateNowPlayingUi();
            // Restarts the blinking time display when reconnecting to a paused session on this
            // playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Case choice: if the service already holds a non-empty list that isSameAs ours, its
            // instance replaces ours so the current index and state come from the service; if the
            // service's list is null or empty, ours is pushed to it; a different non-empty list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter must receive the adopted instance too, or rows would keep
                        // highlighting from the discarded copy.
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
                // A requested auto-play row wins over a pending refresh, and the return skips the
                // track-0 start; both flags are cleared so the same connection cannot start
                // playback twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistNeedsRefresh = false;
                    return;
                }
                if (playlistNeedsRefresh) {
                    playTrackAt(0);
                    playlistNeedsRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it first gets its current file name and then merges the
     * saved data file, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245749_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops state that was only valid while connected.
            audioCacheReceiverState = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, starting hidden: with titleBlinkVisible false the first
            // tick hides the time and sets the flag true, and the next tick shows it again.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself only while the service reports playing, so the loop ends on its own
        // after a pause or stop; updateNowPlayingUi and onStop remove pending copies.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the text then shows 0:00 while
                    // the seek bar is still given -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the repeat is posted on the seek bar, without one on
                        // currentTimeView, which setCurrentTimeText has just looked up.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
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
    };

    /**
     * Builds share text as the title plus a parenthesised album, artist and year, and appends the
     * URI for remote items; the result is always passed through the listening_to format string.
     */
    private String describeListeningTo(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of album, artist or year is non-empty;
                // e.g. title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", and
                // title alone gives "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }
                // Remote items get their URI after a space, e.g. "Song (Band) http-uri", so the
                // recipient receives the stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // With no title the URI alone is used, without the remote check; a null item
                // yields an empty string inside listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Runs the storage-permission step of setting a ringtone; the fields are stored first because
     * the rationale dialog, onRequestPermissionsResult and onActivityResult all read them later.
     */
    private void requestRingtoneSet(int requestCode, int pendingTrackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackItemIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission missing with a rationale to show: the request is sent only after the user
            // confirms, using the code stored in pendingPermissionRequest; the result arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button and any other button index both abandon the request
                        // by resetting the pending fields.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio245749.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackItemIndex = -1;
                    }
                });
                return;
            } else {
                // Permission missing without a rationale: request it directly, with requestCode
                // doubling as the 1, 2 or 3 ringtone selector that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // Permission already granted: act at once, mapping 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing.
            switch (pendingPermissionRequest) {
                case 1:
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        // Reached only on the granted path; the two early returns keep the fields for the
        // permission callback.
        pendingPermissionRequest = -1;
        pendingTrackItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing staleThreshold as the
     * maximum age in milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED, and on
     * PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleThreshold) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.action.LOAD",
                null, this, Radio245749_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245749_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", staleThreshold);
        startService(intent);
    }

    /**
     * True when the URI differs from the last one whose stream metadata fetch failed, and false
     * for a null URI. onPrepareDialog uses this to skip refetching a stream that just failed.
     * MetadataCallback.onStatsError records that URI.
     */
    private boolean isNewBadHtml(String goodHtml) {
        if (goodHtml == null) {
            return false;
        }
        // While lastBadHtml is null, every non-null URI counts as new.
        return !goodHtml.equals(lastBadHtml);
    }

    /**
     * Explains why the app needs to write system settings and, on OK, opens the system screen for
     * this package with request code 50; onActivityResult then rechecks canWriteSettings and, if
     * allowed, resumes through requestRingtoneSet with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingTrackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackItemIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing; otherwise the single cached toast is updated and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the time view on first use and silently does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means derive the tint from the toolbar theme's primary color; if the theme
     * attribute resolves to 0, playIconColor keeps its earlier value, initially the field default.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                playIconColor = color;
            }
        } else {
            playIconColor = color;
        }
        // accentColor falls back to the icon color and is replaced by the theme's secondary color
        // when a toolbar theme is present.
        accentColor = playIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), playIconColor);
        }

        // Tints the play, pause and stop icons with SRC_IN so only their shapes take the color,
        // and colors the title and time text the same way.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without phone
     * service; each failure shows a long toast, and on success SetRingtoneService gets the item,
     * audio folder and type.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Rows that isValidIndex rejects, such as a leftover -1, become null and end in
                // the could-not-get-selected-item message.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated before the view lookup so the text is kept even when the layout lacks
     * a title view.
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
     * Removes the progress action view and clears the pending flag so a later menu rebuild does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Sets the playlist's current index even when nothing can play, so the list highlight moves;
     * playback starts only when the adapter has an item at that row and the service exists.
     */
    private void playTrackAt(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The playlist is handed to the service before the play intent so TRACK_INDEX refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi, which sets the title only when
            // trackTitleView is null, fetch the new now-playing text.
            trackTitleView = null;
            // If not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI once the service is up; otherwise the UI is refreshed now.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Called from the stream-stats callbacks; the task and pending item are cleared on the calling
     * thread, and the dialog swap is posted to the handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats downloadResult) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards progress dialog 3 completely, so a later showDialog(3)
                // builds a fresh one.
                removeDialog(3);
                String trackDesc = "";
                // A null result and ListenerStats.empty() both show only the item title. For
                // example, title "Station" with song "Song" becomes "Station", two line
                // separators, then "Song".
                if (downloadResult != null && downloadResult != ListenerStats.empty()) {
                    String crlf = System.getProperty("line.separator");
                    if (downloadResult.getSongTitle().length() > 0) {
                        trackTitle = item.title + crlf + crlf + downloadResult.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    // A non-zero online value is reported as online. Listener counts and bitrate
                    // follow, one per line.
                    trackDesc = getString(downloadResult.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackDesc += crlf + getString(R.string.metadata_current_listeners,
                            downloadResult.currentListeners, downloadResult.uniqueListeners);
                    trackDesc += crlf + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
                    trackDesc += crlf + getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
                    trackDesc += crlf + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                } else {
                    trackTitle = item.title;
                }
                // Stream info has no artist, album or year, so those rows are blanked and hidden;
                // the description comes from the playlist item.
                trackShoutcast = trackDesc;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies the order to the local playlist and to the service's playlist (possibly the same
     * object) and commits it under PLAYLIST_MODE, where getPlaylistOrder and later playlist builds
     * read it.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = order;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the value is on disk before any playlist is
                // rebuilt.
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the shuffle and repeat buttons pass
        // a message for the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for the repeat mode, stored under REPEAT_MODE; the service
     * is told through setRepeatMode rather than a field write.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this activity's playlist; in
     * every other case, including another list playing, play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enablePause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whether or not audio is actually
     * playing; false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ||
                manager == null;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Does nothing unless the service holds this playlist; then it shows position and play state,
     * sets the title only when the cached title view is null, and restarts the once-a-second
     * progress loop.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String mediaTitle = audioService.getNowPlayingText();
                    setTrackTitle(mediaTitle);
                }
                // The service position is shown as the elapsed time, e.g. 75000 through
                // TimeFormatter; -1 shows 0:00.
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setCurrentTimeText(TimeFormatter.format(duration));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending updater, so repeated calls do
                    // not speed up the ticking.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Button state follows the service even when no track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE intent
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.action.SAVE", null,
                this, Radio245749_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245749_playlist.json");
        Radio245749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Rebuilds the playlist from scratch: an empty playlist with this id, the stored shuffle
     * order, repeat off and this class as owner is staged in the manager, and the resource array
     * ids travel as extras with a save-after-expand flag.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245749_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245749/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio245749_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245749_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245749_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245749_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245749_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245749_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call, passing this activity as all three listeners, otherwise
     * swaps the playlist into the existing adapter; it then restores the scroll position and may
     * start playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio245749));
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // A pending auto-play row starts only when the service is stopped, or paused on another
        // list, so a track already playing is not interrupted; the request is consumed in either
        // case.
        if (autoPlayTrack >= 0) {
            boolean playingSelected = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!playlistNeedsRefresh) {
            return;
        } else {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
        }
        playlistNeedsRefresh = false;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        int scrollPosition = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Player settings go in a fixed, named private preferences file, separate from the
     * per-activity file used for scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Falls back in order: the stored PLAYLIST_MODE name, the local playlist's mode, the service's
     * mode, then SEQUENTIAL; valueOf throws IllegalArgumentException if the stored name is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", null);
            if (value != null) {
                order = Playlist.ShuffleMode.valueOf(value);
            }
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored so a stale adapter position cannot select a track.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes; the track-info entry is added only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasCellularPhone, matching the check in
            // setRingtoneFromItem.
            if (showShareMenu && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showRingtoneMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245749_activity_title);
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
        // Asks the shared static checker whether the parent can be reached under the "material"
        // key.
        return activityRegistry.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen; with the permission now held and
     * both pending fields set, the flow continues to the storage-permission step, otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackItemIndex != -1) {
                    requestRingtoneSet(pendingPermissionRequest, pendingTrackItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop only send the matching service action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                // While the service holds this list, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, not the
                // playlist field.
                case R.id.indicator_shuffle: {
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            // Our context menu items have position set as item ID. So if it's
            // not set, let superclass handle it.
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action; every case that breaks out of the switch reports the
        // item as handled.
        switch (item.getGroupId()) {
            // Stores the item and shows progress dialog 3; the actual fetch starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 need write-settings permission first (always granted below API 23),
            // then storage permission through requestRingtoneSet; the group number becomes the
            // pending request code.
            case 1:
                if (showShareMenu) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares a plain-text description of the row through ACTION_SEND.
            case 4: {
                if (showRingtoneMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String trackDetails = describeListeningTo(selectedItem);
                            if (trackDetails.length() == 0) {
                                trackDetails = getString(R.string.listening_to, AppLabels.getLabel(this, pendingPlayIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDetails);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 11: {
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes. Otherwise
                        // a matching earlier PendingIntent would be reused instead of one carrying
                        // this track's extras.
                        int requestCode = RequestCodes.next();
                        // The play intent names the row, this playlist's id and the manager
                        // prefix, and carries a PendingIntent to reload the saved playlist file,
                        // so it can play the track once the download completes.
                        Playlist queue = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (queue != null) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245749_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio245749_PlaylistManager.createLoadIntent(this, "Radio245749_playlist.json");
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultIntent != null) {
                            // With the cache service bound, the PendingIntent goes to downloadFile
                            // directly; otherwise a DOWNLOAD intent carries the URI, the autoplay
                            // flag and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, resultIntent);
                            } else {
                                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Queues a download of the track with autoplay off, by direct call when the cache
            // service is bound and by intent when it is not.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, seeks back to 0 and resets its cached size; for any other row
            // only the size is reset, and only when the cache service is bound; the list is
            // redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the track's cached file, by direct call or by DELETE intent depending on
            // whether the cache service is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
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
     * Setup order matters: views and listeners first, then saved state, then the auto-play extra,
     * then the decision between loading, expanding and building the playlist, since
     * refreshPlaylistView needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245749_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; NO_ID lets the inflated view keep
            // the id set in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A pending track-info fetch counts as restoring track info even if the dialog was not yet
        // visible.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistNeedsRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // refresh action enabled; otherwise the playlist is built directly from the resource
        // arrays and shown.
        if (!Radio245749_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245749_track_types,
                    R.array.Radio245749_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (one day) on a normal start and 0 when track info
                // was showing or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245749/radio_playlist_40";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio245749_track_files,
                        R.array.Radio245749_track_titles,
                        R.array.Radio245749_track_descriptions,
                        R.array.Radio245749_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch recomputes the expandable flags,
            // since a restored bundle already holds them, and the spinner is restarted if an
            // expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245749_track_types, R.array.Radio245749_track_files);
            }
            if (Radio245749_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill; its OK button
     * and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, and removeDialog
                // discards the dialog; with no task running the cancel has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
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
     * The share item is kept only when showShareAction is set, and the refresh item only when
     * needRefreshAction is set; a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled before the activity goes away, so its callback does not show
     * dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first so the rebuilt list can return to the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all:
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
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, unless it is empty or the no_track
                // string, and appends the URI of a remote current item; without a loaded track it
                // describes the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeListeningTo(playlist.getCurrentItem());
                }
                // When no text was produced, the share falls back to listening_to with a label
                // from AppLabels.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, pendingPlayIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices return false after applying the order, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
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

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so returning restores the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track* fields each time it is shown; dialog 3 starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each optional section is a heading, a divider line and a text view, all shown
                // when its string is non-empty and all hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after layout, when the
                            // description's height is known; otherwise scrollTo could be clamped
                            // to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // A live stream fetches listener stats unless its URI is the one that last failed, in
            // which case the dialog shows empty stats without a request.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataCallback callback = new MetadataCallback(item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // Non-stream items use TrackInfoCallback: app assets are read through an asset
                // file descriptor, anything else through a URI fetch.
                this.pendingTrackItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // The path is prefixed with the playlist's audio folder when one is set,
                        // e.g. folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example after the fetch already finished, the progress
            // dialog is simply removed.
            if (handler != null) {
                handler.post(new ClearItemRunnable());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match pendingPermissionRequest; a grant sets the matching sound type, a
     * denial does nothing more, and both pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, an EXPANDED status triggers a new expansion, and a SAVED
        // status reloads the file when it is older than a day.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245749_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate; the scroll offset is read from the live
     * dialog view when the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless already bound or pending, then registers each of the
     * three receivers once, so every onStart is paired with the unregistering in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from any service reference kept from an earlier connection.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Radio245749_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds if a bind was merely requested, matching the bindService call made in onStart or
        // playTrackAt.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        // Stops the progress loop and drops the cached title and seek bar views so they are looked
        // up fresh.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls bar color unchanged; the foreground is always
        // passed on, where -1 means use the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives results from the asset and URI fetches for one item; both outcomes are posted to
     * the handler so dialogs change on the activity's thread.
     */
    private class TrackInfoCallback implements TrackInfoListener {
        private AudioItem item;

        private TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        // A null result (the file could not be read) takes the error path; tags go to onMetadata.
        @Override
        public void onTrackInfo(final TrackInfo info) {
            if (info == null) {
                onError();
            } else {
                onMetadata(info.title, info.album, info.artist, info.year, info.description);
            }
        }

        /**
         * Shows dialog 2 with the item's title and a cannot-access error as its description, with
         * the other rows blanked.
         */
        public void onError() {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    metadataTask = null;
                    pendingTrackItem = null;
                    String messageText = getString(R.string.metadata_error,
                            getString(R.string.error_cannot_access_track));
                    trackTitle = item.title;
                    trackDescription = messageText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

        /**
         * Missing tags fall back: an empty title or description takes the playlist item's value,
         * and null album, artist or year become empty strings so their rows are hidden.
         */
        public void onMetadata(final String title, final String album, final String artist,
                               final String year, final String description) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    metadataTask = null;
                    pendingTrackItem = null;
                    String titleStr = title;
                    if (titleStr == null || titleStr.length() == 0) {
                        titleStr = item.title;
                    }
                    String artistStr = artist != null ? artist : "";
                    String albumStr = album != null ? album : "";
                    String yearStr = year != null ? year : "";
                    String descriptionStr = description;
                    if (descriptionStr == null || descriptionStr.length() == 0) {
                        descriptionStr = item.description;
                    }
                    trackTitle = titleStr;
                    trackDescription = descriptionStr;
                    trackArtist = artistStr;
                    trackAlbum = albumStr;
                    trackYear = yearStr;
                    trackShoutcast = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Removes the progress dialog and forgets the pending item when there is nothing to fetch.
     */
    private class ClearItemRunnable implements Runnable {

        @Override
        public void run() {
            removeDialog(3);
            pendingTrackItem = null;
        }
    }

    /**
     * Replaces the progress dialog with an info dialog that reports an unsupported asset under the
     * item's title.
     */
    private class AssetErrorRunnable implements Runnable {
        private AudioItem item;

        private AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            String message = getString(R.string.metadata_error,
                    getString(R.string.unsupported_track_asset));
            trackTitle = item.title;
            trackDescription = message;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackShoutcast = "";
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Routes stream-stats results to showTrackInfo; on error it first records the URI in
     * lastBadHtml, so the next request for the same stream skips the network.
     */
    private class MetadataCallback implements StreamInfoTask.Listener {
        private AudioItem item;

        private MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStatsLoaded(final ListenerStats result) {
            showTrackInfo(item, result);
        }

        @Override
        public void onStatsError(String url, int errorCode) {
            lastBadHtml = item.uri;
            showTrackInfo(item, null);
        }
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
     * playlist, while a not-loaded result starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean savedCurrentPlaylistIsPlaying;
            if ("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSameAs must compare against the
                // list the service may be playing; a service with no playlist also counts.
                savedCurrentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedPlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistOrder = getPlaylistOrder();
                Playlist savedPlaylist = Radio245749_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // The adopted playlist gets repeat OFF and the stored shuffle order, then is
                    // synced with the service, shown and, for loads only, saved again.
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedPlaylistRepeatMode;
                    playlist.shuffleMode = savedPlaylistOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // If the service was idle or on the same list, it takes the new instance even
                    // when syncPlaylistWithService handed it nothing.
                    if (savedCurrentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Restarts the blinking time when the reloaded list is the paused one in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                savedCurrentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedPlaylistRepeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode savedPlaylistOrder = getPlaylistOrder();
                Playlist savedPlaylist = Radio245749_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedPlaylistRepeatMode;
                    playlist.shuffleMode = savedPlaylistOrder;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (savedCurrentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so the refresh spinner stops even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved
            } else if ("com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

        /**
         * When the service holds a different instance of the same list, the new playlist's current
         * index is moved to the track the service is playing, matched by value and then by URI; a
         * list that is not the same is left untouched and not handed over.
         */
        private void syncPlaylistWithService(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.prepare();
                    if (!audioServicePlaylist.equals(Radio245749.this.playlist)) {
                        if (!audioServicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int trackIndex = audioServicePlaylist.getCurrentIndex();
                        // Check the current audio service item against our track
                        // list, as they might have changed the track order.
                        if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentPlayingTrack = audioService.getCurrentItem();
                            if (currentPlayingTrack != null) {
                                // Match by values first
                                trackIndex = playlist.indexOf(currentPlayingTrack);
                                if (trackIndex == -1) {
                                    // Try matching by URI
                                    trackIndex = playlist.indexOf(currentPlayingTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // Copies the service's playback state into the playlist before it is handed
                    // over, so the list shows the right play, pause or stop state.
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback controls from service broadcasts, ignoring every broadcast while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // On stop the seek bar and time reset, blinking ends with the time left
                    // visible, and the title is cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button right away, before audio
                    // starts, and resets the progress display.
                    case Preparing:
                        if (audioService != null) {
                            String mediaTitle = audioService.getNowPlayingText();
                            setTrackTitle(mediaTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause starts the blinking time; the other states stop it and force the time
                    // visible so it is not left hidden mid-blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a new text replaces a
                // non-no_track title with an empty one.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area rather than as a toast.
                String value = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads everything through this reference, so it must be set before execute.
         */
        Radio245749 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Files are checked only when hasNetwork is true and the item has a file name;
                // otherwise exists stays false.
                boolean hasNetwork = NetworkUtils.isWifi();
                boolean autoDownload = NetworkUtils.isOnline();
                int count = 0;
                int i = 0;
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list in the service, AudioItem.empty() stands in for the player
                    // item so no row matches it.
                    AudioItem playerItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // isCancelled is tested on every step, so cancelling in onStop ends the walk
                    // early.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        boolean isPlayItem = false;
                        String url = item.uri;
                        isPlayItem = item.isSameAs(playerItem);
                        CacheItem.CacheState cacheState;
                        if (activity.audioCacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Pinned items whose file is not found lose their flag; unpinned
                            // DOWNLOADED items get the flag when the file exists and drop to NONE
                            // when it does not.
                            boolean streamable = cacheItem.pinned;
                            if (streamable) {
                                boolean exists = false;
                                if (hasNetwork && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File itemFilePath = new File(itemPath);
                                    exists = itemFilePath.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dataChanged = true;
                                }
                            } else {
                                cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasNetwork && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File itemFilePath = new File(itemPath);
                                        exists = itemFilePath.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                            cacheState = cacheItem.state;
                            // Queued downloadable items, other than live streams, are requested
                            // when online; a PLAYING or STREAMING record on anything but the
                            // service's current item is reset to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isPlayItem)) {
                                // The cache service thinks this item is playing
                                // or streaming but we know it isn't. Fix it.
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped current item is left as is.
                        if (playingThisPlaylist && isPlayItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemState(url, state);
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queue requests and play-state
                    // fixes are skipped.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            boolean streamable = cacheItem.pinned;
                            if (streamable) {
                                boolean exists = false;
                                if (hasNetwork && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File itemFilePath = new File(itemPath);
                                    exists = itemFilePath.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dataChanged = true;
                                }
                            } else {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasNetwork && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File itemFilePath = new File(itemPath);
                                        exists = itemFilePath.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any cache record was changed so onPostExecute can skip a needless
            // redraw.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object hasNewData) {
            Boolean result = (Boolean) hasNewData;
            // Redraws the list only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
