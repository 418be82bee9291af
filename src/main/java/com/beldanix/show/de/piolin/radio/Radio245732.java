/*
 * Shows one radio playlist as a list, drives a bound AudioService with start intents, and offers
 * per-row actions: set as ringtone, notification or alarm sound, share, track details, and cached
 * downloads. onStart binds the player service and registers three local broadcast receivers, and
 * onStop undoes both; the connection callbacks, the receivers and the click handlers all read and
 * write the shared playlist and audioService fields. A fixed playlist is built straight from
 * resource arrays, while an expandable one is loaded, expanded and saved by
 * Radio245732_PlaylistManager, with each outcome arriving as a PLAYLIST_* broadcast. Player state
 * comes back as STATE_CHANGED and POSITION_CHANGED broadcasts that update the buttons, seek bar
 * and time text. Permission prompts park the pending sound request in permissionRequestCode and
 * permissionTrackIndex until the matching result callback resumes it.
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

/**
 * Serves as click listener for the play, pause and stop buttons wired in onCreate, and refreshList
 * passes it to AudioListAdapter as the row click and context menu listener.
 */
public class Radio245732
        extends AndromoActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener,
            PlaylistEvents.OnTrackSelectedListener,
            PlaylistEvents.ContextListener
{
    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while track details load; onPrepareDialog starts the
     * fetch for trackInfoItem when this id is shown, and DIALOG_TRACK_INFO replaces it once the
     * result is in.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code used for the system's "modify system settings" screen.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set in onCreate from R.id.recycler and never reassigned; receivers, click handlers and
     * playTrack call getAdapter on it directly, so it has to exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition reads the first fully visible row from this manager, and
     * restoreListPosition scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts reach this screen only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    //---------------------------------------------------------------------------------------------
    // Playback
    //---------------------------------------------------------------------------------------------

    private Playlist playlist;

    /**
     * Set by playerConnection.onServiceConnected from the binder's serviceRef. Only onDestroy
     * clears it; onStop unbinds and onServiceDisconnected clears serviceBound without resetting
     * this reference.
     */
    private AudioService audioService;

    /**
     * Only cacheConnection.onServiceDisconnected touches this field, setting it to null.
     */
    private CacheConnectionHandle serviceHelper;

    /**
     * Set when cacheConnection connects; while it is null, the queue, download-and-play and delete
     * actions send intents that start AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    //---------------------------------------------------------------------------------------------
    // Receivers
    //---------------------------------------------------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR actions; created and registered
     * in onStart, unregistered and reset to null in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the PLAYLIST_* and ERROR outcomes of the requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Radio245732_PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    //---------------------------------------------------------------------------------------------
    // Player UI
    //---------------------------------------------------------------------------------------------

    private ImageButton playButton;
    /**
     * Play and pause share one slot: updatePlayPauseButtons makes one visible and sets the other
     * to GONE.
     */
    private ImageButton pauseButton;
    /**
     * Looked up in onCreate and given this activity as click listener.
     */
    private ImageButton stopButton;
    /**
     * Not looked up in onCreate; the Stopped branch of AudioServiceReceiver finds it lazily and
     * onStop resets it, so progressUpdater and the POSITION_CHANGED branch move the bar only once
     * it has been found.
     */
    private SeekBar seekBar;
    /**
     * Cached by updateTimeText on first use; the blink runnable toggles its visibility while
     * paused, and the Preparing, Playing and Stopped branches make it visible again.
     */
    private TextView currentTimeView;

    /**
     * Background of the music_controls bar, stored by onToolbarSwatchReady when it receives a
     * swatch other than -1.
     */
    private int swatchColor;
    /**
     * Color applyToolbarColor gives the play, pause and stop icons and the title and time text;
     * this starting value survives only when applyToolbarColor gets -1 and no toolbar theme
     * attribute resolves.
     */
    private int primaryColor = -536870913;
    /**
     * applyToolbarColor first copies primaryColor here, then replaces it with the toolbar theme's
     * secondary color when that theme resolves.
     */
    private int tintColor = -536870913;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it to null, which makes the next
     * updatePlayerUi reload the title from the service.
     */
    private TextView titleView;

    /**
     * Pending sound request type (1 ringtone, 2 notification, 3 alarm) carried across the storage
     * and write-settings prompts; -1 means nothing is pending. The result callbacks and the cancel
     * paths reset it.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index the pending sound request applies to; handed back to setAsSound when the
     * permission result arrives.
     */
    private int permissionTrackIndex = -1;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time while a connection is
     * pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;

    //---------------------------------------------------------------------------------------------
    // State
    //---------------------------------------------------------------------------------------------

    private boolean needRefreshAction;

    /**
     * When true, onServiceConnected starts track 0 outright and refreshList starts it only if the
     * service is stopped, or paused on another list; both reset it afterwards. onCreate starts it
     * at false.
     */
    private boolean refreshPending;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while cacheConnection is connected; set on connect and cleared on disconnect.
     */
    private boolean cacheBound;

    //---------------------------------------------------------------------------------------------
    // Preferences
    //---------------------------------------------------------------------------------------------

    private boolean allowRingtone = false;
    /**
     * Gates the notification sound entry (group 2) of the row context menu and its handling in
     * onContextItemSelected.
     */
    private boolean allowNotificationSound = false;
    /**
     * Gates the alarm sound entry (group 3) of the row context menu and its handling in
     * onContextItemSelected.
     */
    private boolean allowAlarmSound = false;

    /**
     * Gates the share entry (group 4) of the row context menu and its handling in
     * onContextItemSelected.
     */
    private boolean allowShare = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action with a share
     * icon; when false the item is removed from the menu.
     */
    private boolean shareAsAction = false;

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void setSoundWithStoragePermission(int type, final int trackIndex)
    {
        // The request is stored before anything else so the permission callback can resume it with
        // the same type and track. With storage write access already granted, setAsSound runs at
        // once; otherwise a rationale dialog or a direct request follows, and the type doubles as
        // request code so onRequestPermissionsResult can tell ringtone, notification and alarm
        // apart.
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        // Ensure that we have WRITE_EXTERNAL_STORAGE permission; the service needs this to save the
        // file.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the permission is requested only after the
            // user confirms in the dialog; cancelling or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener reads permissionRequestCode from the field
                                        // when the button is pressed, so the value stored at the
                                        // top of this method is the request code sent.
                                        ActivityCompat.requestPermissions(
                                                Radio245732.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel shares this branch with any other button value,
                                    // clearing the pending request so no later callback resumes
                                    // it.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissal without a button (back key or outside tap) clears the
                                // pending request just as the negative button does.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                // Returns while the dialog is open, leaving the pending fields set for the
                // permission callback.
                return;
            }
            else
            {
                // Direct request without rationale; the answer reaches onRequestPermissionsResult
                // with a request code equal to type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            // Skips the reset at the end of the method, because the request is still waiting for
            // the user's answer.
            return;
        }
        else
        {
            // Permission already held: request types map to sound types, with alarm becoming 4
            // instead of 3, the values getSoundTypeName and SetRingtoneService receive.
            switch (type)
            {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
        }

        // Reached only through the granted branch, so the pending request is finished here.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Index from the launch intent's AutoPlayTrack extra, -1 for none. onServiceConnected plays it
     * outright, refreshList only when the service is stopped or paused on another list, and either
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks Radio245732_PlaylistManager to load the saved playlist file, passing maxAgeMillis as
     * the max-age extra; onCreate passes one day, or 0 while track info is showing. The answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent playlistManagerIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245732_PlaylistManager.class);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245732_playlist.json");

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistManagerIntent);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only API 23 and
     * later consult Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
    private String getSoundTypeName(int soundType)
    {
        // Maps sound type 1, 2 or 4 to its display name for the failure toasts; any other value,
        // request type 3 included, throws IllegalArgumentException, so callers must convert
        // request types first.
        String soundTypeName;

        switch (soundType)
        {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;

            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return soundTypeName;
    }

    /**
     * False whenever the service is not set or no playlist is loaded; otherwise isSameAs compares
     * this screen's list with the service's, which lets AudioServiceReceiver ignore broadcasts
     * about other lists.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingList = false;

        if (audioService != null && playlist != null)
        {
            // Is this playlist playing?
            playingList = playlist.isSameAs(audioService.getPlaylist());
        }

        return playingList;
    }

    /**
     * Parks the request in the pending fields and, on OK, opens the system screen for modifying
     * system settings; onActivityResult then checks canWriteSettings and, when granted, resumes
     * through setSoundWithStoragePermission, which may still ask for storage access.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI in the data tells the settings screen which
                                // app's permission to show.
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(
                                        intent,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Shared by showToast so every message updates one Toast object instead of creating a new one
     * each time.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored; the Toast is made once with empty text and then given
     * each message before showing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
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
     * Counts the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. The ringtone entry and setAsSound both use this
     * check.
     */
    private boolean isPhoneDevice()
    {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Requires the MEDIA_MOUNTED state, in which external storage is readable and writable;
     * setAsSound refuses to start otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist is loaded, the index is valid, the item
     * is not a live stream, and a ringtone has a phone device; each failure shows a long toast. On
     * success the item, the playlist's audio folder and the sound type (1, 2 or 4) go to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    // Live streams have no file to copy; the toast names the sound type, which is
                    // why soundType must already be 1, 2 or 4 when this runs.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (!isPhoneDevice() && soundType == 1)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    // The service does the copying and setting; setRingtoneReceiver is registered
                    // for its RINGTONE_SET and ERROR actions.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    serviceIntent.putExtra(
                            "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    serviceIntent.putExtra(
                            "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE",
                            soundType);

                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Player status text
    //---------------------------------------------------------------------------------------------

    private String statusText;

    /**
     * Looks the time view up once and caches it; if the layout has no R.id.time_current the text
     * is dropped without error.
     */
    private void updateTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is what onSaveInstanceState stores and what the Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare against the no_track string.
     */
    private void setTrackTitle(String title)
    {
        // Remember the title so we can re-apply it later if needed.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Receivers
    //---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the player broadcasts registered in onStart. Every action is ignored unless the
         * service is playing this screen's list, so broadcasts about another playlist never touch
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            //--------
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState constant name; Enum.valueOf throws on null
                // or an unknown name, so the sender must always include a valid one.
                String state = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.STATE");
                int playerTypeValue = intent.getIntExtra(
                        "com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState;

                playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing: shows the new now-playing text and the pause button, stops any
                    // pause blink, and resets bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink is stopped only together with forcing the time view visible,
                        // since stopping on the hidden phase would otherwise leave the time
                        // invisible.
                        if (blinkRunner != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        updateTimeText("0:00");
                        break;

                    // Stopped: this branch is where the seek bar first gets looked up; it then
                    // resets progress and time, shows the play button and ends any blink.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        updateTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkRunner != null) && currentTimeView != null)
                        {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A status other than no_track, such as an error message or the last
                        // title, is cleared on stop; no_track itself is left showing.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Playing: updatePlayerUi refreshes the time and schedules progressUpdater,
                    // then the pause button is shown and any pause blink stops.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused: the play button returns and blinkRunner starts flashing the time
                    // text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is rebound so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            //--------
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED: the SEEK_POSITION extra, 0 when absent, moves the bar once it
                // has been found and is always written as formatted time.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(seekPosition);

                    String position = TimeFormatter.format(seekPosition);
                    updateTimeText(position);
                }
                else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION",
                            0);

                    String position = TimeFormatter.format(seekPosition);
                    updateTimeText(position);
                }
            }

            //--------
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text is shown as the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            // Stopped with a status already shown: clear it instead of showing
                            // the new text.
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            //--------
            else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
            {

            }

            //--------
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
            {
                // ERROR: the service's message replaces the title; a broadcast without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }

            else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * A loaded or expanded list replaces this screen's playlist, a failed load triggers an
         * expand, and an expand error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided before playlist is replaced: the service is synced only if it has no
                // list yet or already holds this screen's list, so a different list it is playing
                // stays untouched.
                boolean syncService = (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().isSameAs(playlist)));

                // Repeat is reset to OFF on every load while shuffle keeps its current value, read
                // by getShuffleMode from the old playlist before it is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is handed over through the manager's static holder rather than
                // the broadcast; a null holder leaves the current playlist in place.
                Playlist loadedPlaylist = Radio245732_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If we're playing a playlist, pass the updated playlist on to the service.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // Writes the freshly loaded list back through the manager, which also
                    // publishes it again in the static holder.
                    savePlaylist();

                    // Even when updateServicePlaylist returned early, a service that had no list
                    // or the old copy of this one receives the new list here.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // After a reload while paused on this list the time text resumes blinking,
                    // since refreshList and updatePlayerUi never start the blink themselves.
                    if ((audioService != null)
                            &&
                            (isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)))
                    {
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                    }
                }
            }

            else if ("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved list could be used, so the list is rebuilt from resources through an
                // expand request.
                expandPlaylist();
            }

            else if ("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handover as for PLAYLIST_LOADED, except that no save is sent, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncService = (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio245732_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If we're playing a playlist, pass the updated playlist on to the service.
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the holder was null, since the expand request has
                // finished either way.
                stopRefreshAnimation();
            }

            else if ("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }

            else if ("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING is acted on,
                    // ending the refresh whose spinner expandPlaylist started.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

                    switch (statusCode)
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

    // Hands a newly loaded playlist to the playback service, keeping the current track position
    // when the service is playing the same list.
    private void updateServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing until the service is set. A service without a list simply receives the new
        // one; one holding an isSameAs copy gets the current track carried over; one holding an
        // unrelated list makes the method return without touching the service.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();

                // If the service's list equals the playlist field, which the receivers have
                // already set to the loaded list, index carry-over is skipped and only the
                // playback state is copied.
                if (!current.equals(playlist))
                {
                    if (!current.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is trusted only when the item there is the one
                    // the service reports as current. Otherwise the current item is searched in
                    // the new list, first as an item and then by uri, giving -1 when nothing
                    // matches or nothing is playing; for example index 5 mismatching and the item
                    // found at 3 gives 3.
                    int currentIndex = current.getCurrentIndex();
                    if ((currentIndex == -1)
                            || (!AudioItem.areSame(current.getItem(currentIndex),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // Find the current item, first by item and then by uri.
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index the new list lacks, such as -1, leaves the new list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Pass along the playback state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or a matching one; from here the service plays
            // from the new object.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    //---------------------------------------------------------------------------------------------
    // AudioListAdapter.ItemClickListener implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; otherwise playTrack marks the row current and starts it.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Analytics event name and title.
        getEventName();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------------------------
    // AudioListAdapter.ContextMenuListener implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemId)
    {
        // Builds the long-press menu for row itemId; the row index becomes each entry's item id
        // and the group id picks the action in onContextItemSelected. An invalid index leaves the
        // menu empty.
        if ((playlist != null) && playlist.isValidIndex(itemId))
        {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);

                // Group 6: track info.
                contextMenu.add(
                        6,
                        itemId,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item only the generic header is set, but the preference-gated entries
                // below are still added.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the context menu items that are enabled by various preferences.
            if (allowRingtone && isPhoneDevice())
            {
                // Ringtone (group 1) is offered only on devices with telephony, matching the check
                // in setAsSound.
                contextMenu.add(1, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound)
            {
                contextMenu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound)
            {
                contextMenu.add(
                        3,
                        itemId,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                contextMenu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // View.OnClickListener implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // Handles the player bar buttons and the shuffle and repeat indicators. Commands go to the
        // service as start intents whose actions come from the bound instance, so play, pause and
        // stop do nothing until audioService is set.
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {

            if (audioService != null)
            {
                // Hands this screen's list to the service before the play intent, so TRACK_INDEX
                // indexes into this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Plays the list's current index, or index 0 when no playlist is loaded.
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                // Analytics event name and title.
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // While the service plays this list, previous is sent to it; otherwise only the list's
            // current mark moves back and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            // Mirrors previous: the service skips forward when it plays this list, otherwise
            // Playlist.advance with MANUAL moves the mark and the rows are redrawn.
            if (isPlayingPlaylist())
            {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
            // resolves, and confirms with a toast.
            Playlist.ShuffleMode currentShuffle = getShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = (playlist != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;

            switch (currentRepeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // AndromoActivity methods
    //---------------------------------------------------------------------------------------------
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio245732_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();

        // Parent class names come from the activity_000_classes string array resource.
        String[] parentClassNames
                = resources.getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        String parentMarker = "material";

        // Asks the shared static ParentChecker with the marker string "material".
        return parentChecker.isReachable(this, parentMarker);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor)
    {
        // A swatch of -1 leaves the music_controls background unchanged; the toolbar color is
        // applied in both cases.
        if (swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null)
            {
                llMusicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * -1 asks for the primary color of the theme named by the toolbar_theme attribute, keeping the
     * old primaryColor if it does not resolve. The same theme yields tintColor as its secondary
     * color. The primary color tints the play, pause and stop icons with SRC_IN, which paints each
     * icon's opaque pixels in that color, and colors the title and time text.
     */
    private void applyToolbarColor(int primaryColor)
    {
        if (primaryColor == -1)
        {
            // Use the toolbar theme's color if no color was given.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(
                    this, com.beldanix.show.de.piolin.radio.R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        this.tintColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(
                this, com.beldanix.show.de.piolin.radio.R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView ivPlay;
        ivPlay = (ImageView)findViewById(R.id.play);
        if (ivPlay != null)
        {
            ivPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null)
        {
            ivPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView)findViewById(R.id.track_title);
        if (tvTitle != null)
        {
            tvTitle.setTextColor(this.primaryColor);
        }

        TextView tvCurrentTime = (TextView)findViewById(R.id.time_current);
        if (tvCurrentTime != null)
        {
            tvCurrentTime.setTextColor(this.primaryColor);
        }

        ImageView ivStop = (ImageView)findViewById(R.id.stop);
        if (ivStop != null)
        {
            ivStop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        // Layout audio_main, whose music_controls stub onCreate fills with radio_controls.
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------------------------
    // Activity implementation
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then removes share or refresh according to the flags;
        // refreshMenuItem is captured here so a spinner requested earlier through
        // startProgressWhenReady can start once the item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Remove the share button if it isn't shown as an action.
        if (shareAsAction)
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
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set for expandable playlists; only then is the refresh item kept.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
     * the spinner, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item whose action view becomes a progress layout during an expand; null before the
     * menu is built or when refresh was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Swaps the refresh icon for the refresh_progress layout, or defers that until
     * onCreateOptionsMenu has found the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the plain icon, and the deferred flag is cleared so a
     * later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here answer true; everything else, including the shuffle items after their
        // mode is set, also goes to the superclass.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Menu repeat choices pass a null message, so setRepeatMode shows no toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                // The scroll position is stored first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                // Analytics event name and title.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String songTitle = "";

                // Share text prefers the service's now-playing text when the player is prepared,
                // appending the uri of a remote item; otherwise formatTrackLabel describes the
                // list's current item. For example, now-playing "Song" on a remote item gives the
                // listening_to text, a space, and the uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        songTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem intentStream = audioService.getCurrentItem();
                    if (intentStream != null)
                    {
                        if (intentStream.isRemote())
                        {
                            if (songTitle.length() > 0)
                            {
                                songTitle += " ";
                            }
                            String streamUri = intentStream.uri;
                            songTitle += streamUri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    songTitle = formatTrackLabel(audioItem);
                }

                // With nothing to describe, the share text names the app label resolved for
                // logoResId.
                if (songTitle.length() == 0)
                {
                    songTitle = getString(R.string.listening_to, AppLabels.getLabel(this, logoResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        // When this method did not handle the item, the superclass's answer decides the result.
        if (handled || super.onOptionsItemSelected(item))
        {
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built once per id and refilled by onPrepareDialog on every show. The info
        // dialog's inflated view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll position.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // While showingTrackInfo is false, onPrepareDialog leaves
                                        // the info fields unfilled and onCreate loads the playlist
                                        // with the one-day age.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog cancels the running fetch,
                                // forgets its item, and removes the dialog so the next showDialog
                                // builds it afresh.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    //---------------------------------------------------------------------------------------------
    // Track Info
    //---------------------------------------------------------------------------------------------
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched; saved as a parcelable so onCreate counts an
     * interrupted fetch as showing track info.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * trackTitle through trackDescription hold the text for the info dialog; they are saved and
     * restored with the instance state so onPrepareDialog can refill the dialog after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info text, captured in onSaveInstanceState and reapplied after layout
     * by onPrepareDialog; reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * True from the moment fresh details are ready until the info dialog is closed.
     */
    boolean showingTrackInfo;
    int logoResId = -1;

    /**
     * Uri of the last stream whose stats lookup returned nothing; declared volatile and kept in
     * the instance state so the lookup is not retried for that uri.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from lastBadHtml, meaning a stats lookup is still worth
     * trying; a null uri counts as not new.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The fetch is over, so task and item are released before the dialog is built and
        // onSaveInstanceState stops saving the item.
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null)
        {
            // Posted to the main-thread handler so dialog changes happen there even when this is
            // called from a fetch callback.
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Compared by reference with the object ListenerStats.empty() returns; a
                        // null or empty result leaves the stats section blank.
                        if (stats != null && stats != ListenerStats.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");

                            // A song title from the stats goes under the item title after a blank
                            // line; item "Radio One" with song "Tune" gives "Radio One", an empty
                            // line, then "Tune".
                            trackTitle = ((stats.getSongTitle().length() > 0))
                                    ? item.title + lineSeparator
                                        + lineSeparator
                                        + stats.getSongTitle()
                                    : item.title;

                            int status;
                            String statusText;
                            // Any non-zero online value counts as online.
                            if (stats.online != 0)
                            {
                                status = R.string.metadata_status_online;
                            } else {
                                status = R.string.metadata_status_offline;
                            }

                            // The stats block has five lines: status, current with unique
                            // listeners, peak, maximum and bitrate, each from its own format
                            // string.
                            statusText = getString(status) + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, stats.bitrate);

                            trackShoutcast = statusText;
                        }
                        else
                        {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }
                        // Artist, album and year are filled only by the tag path in
                        // onPrepareDialog; this path always clears them.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        // The description always comes from the playlist item, never from the
                        // stats.
                        trackDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);

                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    //---------------------------------------------------------------------------------------------
    // Dynamic UI methods
    //---------------------------------------------------------------------------------------------

    private static final int PROGRESS_UPDATE_INTERVAL = 1000; // in milliseconds
    private static boolean firstLaunch = true;
    /**
     * Phase of the pause blink; each blinkRunner tick applies it to the time view and flips it, so
     * the view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the time display (used while paused).
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during activity construction on the main thread, so posted work runs on the main
     * looper; showTrackInfo and onPrepareDialog post dialog changes to it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position while it plays: each run updates the bar and time, then
     * reschedules itself one interval later on the seek bar or the time view, and stops once the
     * service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        updateTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        updateTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        updateTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        updateTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service plays this screen's list. A prepared player refreshes the title
     * (when the view was dropped), the time, and schedules one progress poll; an unprepared one
     * shows 0:00. The button pair follows isPlaying in both cases.
     */
    private void updatePlayerUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.isPrepared())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    updateTimeText(TimeFormatter.format(position));
                }
                else
                {
                    updateTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
            else
            {
                updateTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button is shown only when requested and the service is on this list; every other
     * case shows play.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        if (showPause && isPlayingPlaylist())
        {
            // Show pause button
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Show play button
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //--------
        setToolbarTitle(R.string.Radio245732_activity_title);

        //--------
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls stub is filled with radio_controls; NO_ID leaves the inflated root
        // with the id from its own layout, and a failed inflate hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            boolean success = stub.inflate() != null;
            if (!success)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect the music controls.
        //--------
        if (playButton == null)
        {
            // Play, pause and stop all route to this activity's onClick.
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        //--------
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio245732.this);
        recyclerView.setLayoutManager(layoutManager);

        // True if a track info dialog was showing or being prepared.
        boolean showingTrackInfoLocal = false;

        // Restores dialog, refresh and title state written by onSaveInstanceState; a saved
        // trackInfoItem means a fetch was interrupted and counts as showing track info, which
        // lowers the playlist max age to 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = showingTrackInfoLocal = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfoLocal = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the last title back before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //----
        Intent launchIntent = this.getIntent();

        if (launchIntent != null)
        {
            // -1 when the extra is absent; otherwise the track is played after the service
            // connects or the list refreshes.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        //----
        if (!Radio245732_PlaylistManager.isBusyLoading(this))
        {
            // With no load or expand in progress, the resources decide the path: an expandable
            // list is loaded from the saved file through the manager and gets the refresh action,
            // while a fixed list is built here from the track arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    Radio245732.this,
                    R.array.Radio245732_track_types,
                    R.array.Radio245732_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day in milliseconds is the normal max age of the saved playlist file.
                long expiration = DateUtils.DAY_IN_MILLIS;

                // Use a max age of 0 while track info is showing.
                if (showingTrackInfo || showingTrackInfoLocal)
                {
                    expiration = 0;
                }

                loadPlaylist(expiration);
            }
            else
            {
                // Fixed lists are built synchronously from the file, title, description and type
                // arrays, under the same id expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio245732.this);

                builder.id = "Radio245732/radio_playlist_24";
                builder = builder.withResources(
                        Radio245732.this,
                        R.array.Radio245732_track_files,
                        R.array.Radio245732_track_titles,
                        R.array.Radio245732_track_descriptions,
                        R.array.Radio245732_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                // Repeat starts OFF as in the receivers; shuffle comes from getShuffleMode, which
                // on a fresh instance falls back to the service's mode or SEQUENTIAL because
                // playlist is still null.
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Without a saved state, decide again whether the refresh action is needed.
            if (savedInstanceState == null)
            {
                // While the manager is busy, this instance only decides the refresh flag (unless
                // it was restored) and waits for the manager's broadcast instead of sending
                // another request.
                playlistExpandable = Playlist.isExpandable(
                        Radio245732.this,
                        R.array.Radio245732_track_types,
                        R.array.Radio245732_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio245732_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        //----
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 lets the toolbar theme decide the initial colors before any swatch arrives.
        applyToolbarColor(-1);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service instance comes from its serviceRef,
            // and from here every control can use audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Reconnecting while paused on this list resumes the time blink.
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }

            // If the service already holds a non-empty copy of this list, the screen adopts the
            // service's object so both share one current index; if the service holds none or an
            // empty one, it receives this screen's list. A different non-empty list playing leaves
            // both sides unchanged.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Use the service's copy of this playlist.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending launch track takes precedence over refreshPending and is played
                // regardless of what the service was doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the cache service from the binder, makes audio_cache.dat its current file and
            // calls loadAndMerge with this screen's cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245732_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            serviceHelper = null;
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
        // needed, and the START intent carries the player type extra.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has reset it to null, so
        // repeated onStart calls never register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneServiceFilter =
                    new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");

            setRingtoneServiceFilter.addAction(
                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");

            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Uses whatever audioService is already set, so the controls update before the new
        // connection arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio245732_PlaylistManager.isBusySaving(this))
        {
            savePlaylist();
        }

        // Cancelled with interruption so a running sync stops at its next isCancelled check and
        // skips its redraw.
        if (updateCacheSyncTask != null)
        {
            updateCacheSyncTask.cancel(true);
            updateCacheSyncTask = null;
        }

        // Unbinds even while a bind is still pending, since the connection was registered when
        // bindService was called.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister all receivers.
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

        // Dropping the cached views makes updatePlayerUi reread the title and leaves the seek bar
        // unset until the Stopped branch finds it again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance = false;
    private int lastRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // Codes 1, 2 and 3 are the sound requests from setSoundWithStoragePermission; on a grant
        // the stored track becomes sound type 1, 2 or 4. A denial or an empty result, as happens
        // when the request is interrupted, just drops the pending request, and other codes go to
        // the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen, the result code is ignored and canWriteSettings
        // decides; with the permission granted and a request pending, that request resumes and may
        // still ask for storage access.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    setSoundWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running details fetch; audioService is cleared here rather than when
        // unbinding.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void restoreListPosition()
    {
        // Get the saved state and apply the last position if found.
        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

        if (appPreferences != null)
        {
            // Defaults to row 0 when no position was stored.
            int savedIndex = appPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as
            // with an empty list, and that is stored as row 0. The player state name and current
            // track index are stored beside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

            if (appPreferences != null)
            {
                SharedPreferences.Editor editor = appPreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the preferences synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved as its item so onCreate counts it as showing track info.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Fills the info dialog from the track fields on each show; any section whose text
                // is null or empty is hidden with its heading and divider, so details from
                // showTrackInfo never show artist, album or year, and file details never show the
                // stats section.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing or empty title shows the track_has_no_title string.
                        String title = (trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // This section holds the stats text showTrackInfo builds from the stream's
                    // listener numbers.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to the content height, which could still be the old
                            // one.
                            if (scrollView != null)
                            {
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the details fetch for trackInfoItem when the progress dialog is shown.
                // Live streams query their stats unless that uri failed last time, and files read
                // tags from an asset descriptor or a remote uri. Success and failure both end in
                // the info dialog; a missing item ends in a toast.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // Only fetch the stream's status page if it didn't fail before for this
                        // address; otherwise just show the basic info.
                        if (isNewBadHtml(trackItem.uri))
                        {
                            trackInfoItem = trackItem;

                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStatsLoaded(ListenerStats stats)
                                {
                                    // A null or empty result records the uri so later requests for
                                    // it skip the lookup and show basic info directly.
                                    if ((stats == null) || (stats == ListenerStats.empty()))
                                    {
                                        lastBadHtml = trackItem.uri;
                                    }

                                    showTrackInfo(trackItem, stats);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            // Held in trackInfoTask so cancelling the progress dialog or onDestroy
                            // can cancel it.
                            trackInfoTask = task;

                            task.execute(trackItem.uri);
                        }
                        else
                        {
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = trackItem;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // Album, artist and year come from the file's tags; a file that
                                // could not be read (null) leaves them empty. The fetch is over,
                                // so the task and item are released.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                trackTitle = trackItem.title;
                                trackAlbum = (info != null) ? info.album : "";
                                trackArtist = (info != null) ? info.artist : "";
                                trackYear = (info != null) ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = trackItem.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String filename = trackItem.uri;
                                // Assets sit under the playlist's audio folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
                                // empty or missing folder opens "a.mp3".
                                String assetFolder = playlist != null ? playlist.audioFolder : null;
                                String assetPath;
                                if ((assetFolder != null) && (!"".equals(assetFolder)))
                                {
                                    assetPath = assetFolder + "/" + filename;
                                }
                                else
                                {
                                    assetPath = filename;
                                }

                                // openFd throws for a missing asset and for one stored compressed;
                                // the catch then shows basic info without tags.
                                AssetFileDescriptor fd = Radio245732.this.getAssets()
                                        .openFd(assetPath);

                                task.execute(fd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                // Releasing task and item first keeps the failed fetch from being
                                // saved with the instance state or cancelled later.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    showTrackInfo(trackItem, ListenerStats.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch: the progress dialog is removed
                    // and a toast reports the failure.
                    if (handler != null)
                    {
                        handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String message = getString(R.string.unable_to_get_track_info);
                                        showToast(message);
                                    }
                                }
                        );
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Whether the playlist comes from the manager's load, expand and save cycle rather than being
     * built directly; decided in onCreate, saved with the instance state, and checked in onStop
     * and onRestart.
     */
    private boolean playlistExpandable;

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Resolves from the screen's playlist first, then from the service, and SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Applies the mode to the service and to the screen's list, then stores its name under
        // REPEAT_MODE in the shared preference file; a null or empty message skips the toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = appPrefs.edit();

            if (prefsEdit != null)
            {
                prefsEdit.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Shuffle is also set on the service's own playlist object; when that object is playlist
        // itself it simply receives the same value twice. The mode name is stored under
        // PLAYLIST_MODE.
        Playlist currentPlayingList = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null)
        {
            currentPlayingList = audioService.getPlaylist();
        }

        if (currentPlayingList != null)
        {
            currentPlayingList.shuffleMode = shuffleMode;
        }

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = appPrefs.edit();

            if (prefsEdit != null)
            {
                prefsEdit.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When an expandable list returns to view, an EXPANDED status re-sends the expand and a
        // SAVED status reloads the file with a one-day max age, so the receivers deliver the
        // latest list; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio245732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long expiration = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expiration);
            }
        }
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the list from the resource arrays and save it to the
        // playlist file afterwards; PLAYLIST_EXPANDED or an ERROR broadcast follows, and the
        // spinner runs until then.
        Intent playlistManagerIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio245732_PlaylistManager.class);

        // A playlist carrying only id, source, modes and owner class, without withResources, is
        // published through setCurrentPlaylist before the request goes out.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio245732.this);

        builder.id = "Radio245732/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist queuedPlaylist = builder.build();

        Radio245732_PlaylistManager.setCurrentPlaylist(queuedPlaylist);

        // The resource ids of the four parallel arrays are passed rather than their contents.
        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245732_track_files);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245732_track_titles);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245732_track_descriptions);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245732_track_types);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245732_playlist.json");

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // Publishes playlist in the manager's static holder and asks the manager to write it to
        // the playlist file; PLAYLIST_SAVED answers.
        Intent playlistManagerIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.SAVE",
                null,
                this,
                Radio245732_PlaylistManager.class);

        playlistManagerIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245732_playlist.json");

        Radio245732_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistManagerIntent);
    }

    private void refreshList()
    {
        // Creates the adapter on first use with this activity as click and context menu listener,
        // or hands the current playlist to the existing adapter, then restores the scroll
        // position.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Attach adapter to list.
            recyclerView.setAdapter(new AudioListAdapter(
                    Radio245732.this,
                    Radio245732.this,
                    Radio245732.this,
                    playlist,
                    R.layout.audio_list_row_radio245732));
        }
        else
        {
            // Otherwise, refresh the list.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With the service set, a pending launch track or refreshPending starts playback only if
        // the service is stopped or paused on another list, so a list already playing is not
        // interrupted. autoPlayTrack is cleared either way, and refreshPending after either
        // branch.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused() && !sameList)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped())
                        || ((audioService.isPaused() && !sameList)))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            refreshPending = false;
        }
    }

    private void playTrack(int index)
    {
        // Mark the current track.
        if (playlist != null)
        {
            // The list's current mark moves even when no adapter or service is available to play
            // it.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays before refreshList has attached one.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                // Start playing.
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                // Dropped so the next updatePlayerUi rereads the now-playing title.
                titleView = null;

                // With the connection down, binding again with the play intent lets
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
    // 6 track info, 11 download and play, 12 queue download, 13 cancel download,
    // 14/15 play track, 16 pause, 17 stop, 18 stop and reset, 19 delete download.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries without a row id (-1) go to the superclass.
        if (item.getItemId() == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item id is the row index set by onCreateItemContextMenu.
        int trackIndex = item.getItemId();

        switch (groupId)
        {
            case 1:
                // Each sound choice is re-checked against its preference, then needs
                // write-settings access before storage access; requestWriteSettingsPermission and
                // setSoundWithStoragePermission carry it through the prompts.
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (allowShare)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // The share text comes from formatTrackLabel, falling back to the app
                            // label when that is empty.
                            String streamTitle = formatTrackLabel(audioItem);

                            if (streamTitle.length() == 0)
                            {
                                streamTitle = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, logoResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, streamTitle);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for it.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                // Analytics event name and title.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and reset act only on the row the service is currently playing from this
            // list.
            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Reset seeks the current row to 0 and zeroes its cached size; for any other row it
            // only zeroes the size, and only when the cache service is bound. The list is redrawn
            // when something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playlistChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        playlistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                        playlistChanged = true;
                    }

                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Queue download accepts only downloadable, non-live items; without a bound cache
            // service the request goes in a DOWNLOAD intent that starts the service.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            // Let the cache service add the download when it starts.
                            Intent downloadIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    audioItem.uri);

                            downloadIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null)
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Download and play: an AudioService PLAY intent for this track, carrying playlist id,
            // manager prefix, title and a pending load intent for the playlist file, is wrapped in
            // a PendingIntent and given to the cache service as the autoplay intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                    {
                        // The play and load PendingIntents take separate codes from
                        // RequestCodes.next; with flags 0, two PendingIntents with the same code
                        // and an equal intent would be the same object.
                        int pendingIntentId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String typeLabel = audioItem.title;

                        Intent serviceIntent = new Intent(
                                "com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null,
                                Radio245732.this,
                                AudioService.class);

                        serviceIntent.putExtra(
                                "com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                                trackIndex);

                        serviceIntent.putExtra(
                                "com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                                3);

                        if (currentPlaylist != null)
                        {
                            serviceIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        // Pass the prefix we need to use for the playlist name.
                        serviceIntent.putExtra(
                                "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245732_PlaylistManager.getPrefix());

                        if (typeLabel != null && !typeLabel.isEmpty())
                        {
                            serviceIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.TITLE",
                                    typeLabel);
                        }

                        Intent loadIntent = Radio245732_PlaylistManager.createLoadIntent(
                                this, "Radio245732_playlist.json");

                        serviceIntent.putExtra(
                                "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, pendingIntentId, serviceIntent, 0);

                        // A null PendingIntent is reported as being unable to start the audio
                        // service.
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else
                            {
                                // Let the cache service add the download when it starts.
                                Intent downloadIntent = new Intent(
                                        "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                        audioItem.uri);

                                downloadIntent.putExtra(
                                        "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);

                                downloadIntent.putExtra(
                                        "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }

                            // Analytics event name and title.
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Delete removes the cached file through the bound service or through a DELETE intent
            // that starts it.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Let the cache service delete the file when it starts.
                            Intent deleteIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    audioItem.uri);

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

    //---------------------------------------------------------------------------------------------
    // Updating the cache information display
    //---------------------------------------------------------------------------------------------
    private CacheSyncTask updateCacheSyncTask;

    /**
     * Background pass that reconciles cache records with the playlist and the player: it clears or
     * sets pinned flags by checking files on disk, re-requests queued downloads, and corrects
     * playing states. Its result says whether anything changed, and onPostExecute then redraws the
     * list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Screen whose fields the task reads; it must be assigned before execute, because every
         * access dereferences it directly.
         */
        Radio245732 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            // Runs only with both a playlist and the cache service; cacheFileGood (from
            // NetworkUtils.isWifi) gates the file checks, and cacheQueueGood (from
            // NetworkUtils.isOnline) gates the download retries.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheFileGood = NetworkUtils.isWifi();
                boolean cacheQueueGood = NetworkUtils.isOnline();

                if (activity.audioService != null)
                {
                    // Is this playlist the one the service is playing?
                    boolean isCurrentList = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    AudioItem currentTrack;
                    // For another list, AudioItem.empty() is used as current track so that no row
                    // counts as the one playing.
                    if (isCurrentList)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }

                    int listLength = activity.playlist.size();

                    for (int index = 0; index < listLength && (!isCancelled()); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;

                            boolean currentTrackMatch = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.isItemSaved(trackUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(
                                        trackUri);

                                // A pinned record keeps its flag only when the file check ran and
                                // found the file; when the check is skipped or the file is gone,
                                // the flag is cleared.
                                if (item.pinned)
                                {
                                    // Clear the flag if the cached file is gone.
                                    boolean trackInCache = false;

                                    if (cacheFileGood)
                                    {
                                        trackInCache =
                                                (activity.audioCacheService != null
                                                        && item.fileName != null
                                                        && item.fileName.length() > 0
                                                        && (
                                                        new File(activity.audioCacheService.getItemPath(item.fileName)
                                                        ).exists()
                                                )
                                                );
                                    }

                                    if (!trackInCache)
                                    {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED record is pinned when its file
                                    // exists, and drops to NONE when it does not or the check was
                                    // skipped.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Flag the item as cached if its file exists.
                                        boolean trackInCache = false;

                                        if (cacheFileGood)
                                        {
                                            trackInCache =
                                                    (activity.audioCacheService != null
                                                            && item.fileName != null
                                                            && item.fileName.length() > 0
                                                            && (
                                                            new File(activity.audioCacheService.getItemPath(item.fileName)
                                                            ).exists()
                                                    )
                                                    );
                                        }

                                        if (trackInCache)
                                        {
                                            activity.audioCacheService.setItemFlag(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(
                                                    trackUri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued records are requested again only when cacheQueueGood
                                // holds and the item is downloadable and not live.
                                if (cacheQueueGood && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Re-request queued downloads.
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.requestDownload(
                                                    audioItem.uri,
                                                    false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        ||  state == CacheItem.CacheState.STREAMING)
                                {
                                    // Reset the state of items that aren't actually playing.
                                    if (!isCurrentList || !currentTrackMatch)
                                    {
                                        activity.audioCacheService.setItemState(
                                                trackUri,
                                                CacheItem.CacheState.STOPPED);

                                        dataChanged = true;
                                    }
                                }
                            }

                            // Update the playing state if this is the currently playing item
                            // in the current list.
                            if (isCurrentList && currentTrackMatch)
                            {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves its
                                // state as it is.
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setItemState(trackUri, newState);

                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;

                                    activity.audioCacheService.setItemState(trackUri, newState);

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }

                // Check all items if the service isn't running.
                else
                {
                    // Without a player only the pinned and downloaded checks run; playing states
                    // are left untouched.
                    int listLength = activity.playlist.size();

                    for (int index = 0; index < listLength && (!isCancelled()); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;

                            if (activity.audioCacheService.isItemSaved(trackUri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(
                                        trackUri);

                                if (item.pinned)
                                {
                                    // Clear the flag if the cached file is gone.
                                    boolean trackInCache = false;

                                    if (cacheFileGood)
                                    {
                                        trackInCache =
                                                (activity.audioCacheService != null
                                                        && item.fileName != null
                                                        && item.fileName.length() > 0
                                                        && (
                                                        new File(activity.audioCacheService.getItemPath(item.fileName)
                                                        ).exists()
                                                )
                                                );
                                    }

                                    if (!trackInCache)
                                    {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Flag the item as cached if its file exists.
                                        boolean trackInCache = false;

                                        if (cacheFileGood)
                                        {
                                            trackInCache =
                                                    (activity.audioCacheService != null
                                                            && item.fileName != null
                                                            && item.fileName.length() > 0
                                                            && (new File(
                                                            activity.audioCacheService.getItemPath(item.fileName)
                                                    ).exists()
                                                    )
                                                    );
                                        }

                                        if (trackInCache)
                                        {
                                            activity.audioCacheService.setItemFlag(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemState(
                                                    trackUri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws only when the pass was not cancelled, changed something, and the list still
            // exists.
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                // Refresh the display.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String formatTrackLabel(AudioItem track)
    {
        // For example, title "Song", album "Live", no artist and year "1999" give "Song (Live,
        // 1999)"; a stream then adds a space and its address. Without a title the address alone is
        // used. A non-empty result is wrapped in listening_to; otherwise an empty string is returned.
        String trackDescription = "";

        if (track != null)
        {
            String title = track.title;

            if ((title != null) && title.length() > 0)
            {
                trackDescription = title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    String trackInfo = "";

                    // Album, artist and year are joined in that order with ", " and only present
                    // parts appear; artist "Band" with year "1999" gives "Band, 1999".
                    if (hasAlbum)
                    {
                        trackInfo += album;

                        if (hasArtist)
                        {
                            trackInfo += ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackInfo += artist;

                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }

                    trackDescription += " (" + trackInfo + ")";
                }

                // Streams also get their address appended.
                if (track.isRemote())
                {
                    String streamUri = track.uri;

                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += streamUri;
                }
            }

            else
            {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    trackDescription = track.uri;
                }
            }
        }

        return (trackDescription.length() > 0)
                ? getString(R.string.listening_to, trackDescription)
                : "";
    }

    private SharedPreferences getAppPreferences()
    {
        // Named preference file that holds the repeat and shuffle settings, separate from the
        // per-activity file getPreferences uses for the list position.
        return getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName()
    {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
}
