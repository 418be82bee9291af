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
 * Implements the adapter's row-click and context-menu callbacks and the playlist event listeners,
 * so rows of the list feed their taps and long-presses back into this activity, along with clicks
 * on the control bar buttons.
 */
public class Radio245718 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Label id handed to AppLabels.getLabel to build fallback share text when an item yields
     * nothing to share.
     */
    int appTitleId = -1;

    /**
     * Obtained in onCreate and used by onStart to register the receivers and by onStop to
     * unregister them.
     */
    private LocalBroadcastManager
            broadcastManager;
    /**
     * Non-null only between onStart and onStop; the null checks there keep a receiver from being
     * registered twice or unregistered when absent.
     */
    private AudioServiceReceiver
            audioReceiver;
    private PlaylistManagerReceiver
            playlistReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Same lifecycle as audioReceiver: created and registered in onStart, cleared in onStop.
     */
    private SetRingtoneReceiver
            ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Row tap from the adapter. A negative position is dropped before playTrack, which would
     * otherwise pass it to setCurrentIndex and to adapter.getItem.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text: the title; then artist, album and year in parentheses, separated by ", ";
     * then a space and the URL if the item is remote. Without a title, only the URL is used. The result always
     * goes through R.string.listening_to, even for a null item. Example: title "Song", artist
     * "Band", no album, year "1999" gives "Song (Band, 1999)" before formatting.
     */
    private String describeItem(final AudioItem thisItem)
    {
        String shareText = "";
        if (thisItem != null)
        {
            final String title = thisItem.title;
            if (title != null && title.length() > 0)
            {
                shareText = title;
                final String artist = thisItem.artist;
                final String album = thisItem.album;
                final String year = thisItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only if at least one of artist, album and year
                // is non-empty, so a bare title never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText += " (";
                    // The nested branches pick the first present field and prefix every later one
                    // with ", ". Example: no artist, album "Live", year "2001" appends " (Live,
                    // 2001)".
                    if (hasArtist)
                    {
                        shareText += artist;
                        if (hasAlbum)
                        {
                            shareText += ", " + album;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            shareText += album;
                            if (hasYear)
                            {
                                shareText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                shareText += year;
                            }
                        }
                    }
                    shareText += ")";
                }

                // Only items that report isRemote get their uri appended, so the shared text
                // carries a link; other items share just their description.
                if (thisItem.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += thisItem.uri;
                }
            }
            else
            {
                final String url = thisItem.uri;
                if (url != null && url.length() > 0)
                {
                    shareText = thisItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Builds the long-press menu for one row. Every entry uses an action constant as group id and
     * the row position as item id, which is how onContextItemSelected recovers both the action and
     * the row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist leaves the menu without header or entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem thisItem = playlist.getItem(position);
            if (thisItem != null)
            {
                // The track info entry is offered only when the row has an item; without one the
                // header falls back to a generic title and only the sound and share entries can
                // appear.
                menu.setHeaderTitle(thisItem.title);

                menu.add(CONTEXT_MENU_TRACK_INFO_ID,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the feature flag and telephony; hasTelephony counts a missing
            // TelephonyManager as telephony present, so only a device that reports PHONE_TYPE_NONE
            // loses the entry.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE_ID,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            // Notification, alarm and share depend only on their flags; the same flags are checked
            // again when an entry is chosen, so a menu built earlier cannot trigger a switched-off
            // action.
            if (canSetNotification)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm)
            {
                menu.add(CONTEXT_MENU_ALARM_ID,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(CONTEXT_MENU_SHARE_ID,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // carries the action. An id of -1 goes to super.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // Track info is handled before the switch: the item goes into pendingItem and the progress
        // dialog is shown, and onPrepareDialog for that dialog starts the actual lookup.
        if (groupId == CONTEXT_MENU_TRACK_INFO_ID)
        {
            if (playlist != null)
            {
                final AudioItem thisItem = playlist.getItem(position);
                if (thisItem != null)
                {
                    pendingItem = thisItem;
                    showDialog(TRACK_INFO_PENDING_DIALOG);
                }
            }
            // Returns true even when no item was found, so the selection never reaches super.
            return true;
        }

        switch (groupId)
        {
            // For the three sound types, write-settings access is secured first; once it is
            // granted, either at once or when the settings screen returns to onActivityResult,
            // storage permission is requested, and only after that does startSetRingtone run.
            case CONTEXT_MENU_RINGTONE_ID:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_ID:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
                }
                break;

            case CONTEXT_MENU_ALARM_ID:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        requestStoragePermission(PERMISSION_REQUEST_STORAGE_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_ALARM, position);
                }
                break;

            // Share builds a plain-text ACTION_SEND intent from describeItem and lets the system
            // chooser pick the target; missing playlist or item shows a toast instead.
            case CONTEXT_MENU_SHARE_ID:
                if (canShare)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem thisItem = playlist.getItem(position);
                        if (thisItem != null)
                        {
                            String shareText = describeItem(thisItem);
                            // describeItem wraps even an empty description in
                            // R.string.listening_to, so this fallback to the app label applies
                            // only when the formatted result itself is empty.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appTitleId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The intent is started only when it was built; the toast branches above leave
                    // it null.
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Download the track, then play it
            case 11:
                if (playlist != null)
                {
                    final AudioItem thisItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped without any
                    // message.
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream())
                    {
                        // Each call takes fresh request codes because the play intents of
                        // different rows differ only in extras; with a reused code and flags 0,
                        // PendingIntent.getService would hand back the earlier PendingIntent still
                        // carrying the earlier track index.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = thisItem.title;

                        // The play intent is not started here; it is wrapped in a PendingIntent
                        // and handed to the cache service along with the download request,
                        // carrying the track index, the playlist id, the manager's action prefix
                        // and the optional title.
                        final Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245718_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        // createLoadIntent names the same JSON file that savePlaylist and
                        // loadPlaylist use, and is wrapped in its own PendingIntent inside the
                        // play intent.
                        final Intent loadIntent = Radio245718_PlaylistManager.createLoadIntent(this,
                                "Radio245718_playlist.json");
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the request goes through its
                            // downloadFile method; otherwise the same request is sent as a
                            // DOWNLOAD start intent with AUTOPLAY set and the play PendingIntent
                            // as AUTOPLAY_INTENT.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(thisItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", thisItem.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // getService returning null leaves nothing to hand over, so the
                            // download is not requested at all in that case.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download the track
            case 12:
                if (playlist != null)
                {
                    final AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream())
                    {
                        // Same routing as above but with AUTOPLAY false and no PendingIntent: a
                        // start intent to AudioCacheService when unbound, requestDownload when
                        // bound.
                        if (cacheService == null)
                        {
                            final Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", thisItem.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.requestDownload(thisItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this selection does
                // nothing.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null)
                    {
                        cacheService.cancelDownload(thisItem.uri);
                    }
                }
                break;

            // Both of these groups simply play the chosen row, exactly like a tap on it.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist, so a long-press on another row cannot pause or stop
                // unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind to the start
            case 18:
                // Rewinding the row that is now playing seeks the player to 0 and clears the
                // cached size; for any other row only the cached size is reset to 0, and only when
                // the cache service is bound.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // reset records whether either branch changed something, so the list is
                    // redrawn only then.
                    if (reset)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the downloaded file
            case 19:
                if (playlist != null)
                {
                    final AudioItem thisItem = playlist.getItem(position);
                    if (thisItem != null)
                    {
                        // Deletion goes through the bound service's deleteCachedFile, or through a
                        // DELETE start intent to AudioCacheService when not bound.
                        if (cacheService == null)
                        {
                            final Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", thisItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(thisItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to super; every handled group returns true below even when its
            // guards prevented any action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu, then drops share and refresh when not wanted. refreshItem is kept
     * so startRefreshAnimation and stopRefreshAnimation can swap its action view later; if an
     * expansion began before the menu existed, progressPending is set and the spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu)
        {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing refreshItem makes later spinner requests only set progressPending instead
            // of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then stores the enum name under PLAYLIST_MODE, where getPlaybackMode reads
     * it back. commit writes synchronously on the calling thread.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist current = null;
        if (audioService != null)
            current = audioService.getPlaylist();

        if (current != null)
            current.shuffleMode = mode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle indicator passes a text and gets
        // one.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than by writing the
     * service playlist's field; the mode is also stored under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * consumed decides whether super sees the item. The shuffle items leave it false, so after
     * changing the mode they still reach super.onOptionsItemSelected; the repeat items count as
     * consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop sends the service's stop action as a start intent; without a bound
                    // service the item is still consumed with no effect.
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because expandPlaylist leads to
                // PLAYLIST_EXPANDED, whose refreshPlaylistView restores the saved position.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
            {
                String shareText = "";
                // Prefers the service's now-playing text when it has a track, skipping the
                // no_track text, and appends the uri for remote items. Example: now-playing "Song"
                // with a remote uri u gives listening_to("Song") + " " + u. Otherwise the
                // playlist's current item is described.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem thisItem = audioService.getCurrentItem();
                    if (thisItem != null)
                    {
                        if (thisItem.isRemote())
                        {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += thisItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            shareText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // Falls back to the app label when neither source produced text.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appTitleId));
                consumed = true;

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Views are looked up again on demand by the setters, because onStop and playTrack clear
     * titleView and seekBar.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView, timeView;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches for the context menu and the share action; they start false here and gate
     * both building the menu and handling its selection.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean shareInMenu = false;

    /**
     * Group ids for context menu actions. They are matched in onContextItemSelected next to the
     * literal groups 11 to 19, so all of them must stay distinct.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Carry the requested sound type and row across the permission and settings flows, which
     * finish in later callbacks; -1 means nothing is pending, and every exit path sets both back
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * This screen's list; replaced by the service's list when the two are the same playlist, and
     * by the manager's current playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after onStop unbinds.
     */
    private AudioService audioService;

    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks that bindService was already called, so onStart does not bind a second time while a
     * connection is still pending; playTrack sets it too.
     */
    private boolean bindRequested = false;

    /**
     * Checks external storage, playlist, index and item type before starting SetRingtoneService
     * with the item, the playlist's audio folder and the RingtoneManager type. Each failed check
     * shows its own toast. Live streams are rejected for every sound type, devices without
     * telephony only for TYPE_RINGTONE.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem thisItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (thisItem != null)
                {
                    if (thisItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", thisItem);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three TYPE_ constants used here.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Binding callbacks for AudioService. On connect the two playlist objects are reconciled: an
     * empty service takes this screen's list, while a service already holding the same playlist
     * becomes the source and replaces this screen's list and the adapter's, so both share one
     * current index and state.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder's serviceRef supplies the instance; the steps below recheck audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Syncing first puts title, time and button state in line with the service before any
            // autoplay below.
            syncPlayerState();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // A paused service stops the blinking of the time label that the STATE_CHANGED
                // handling starts.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A different non-empty list in the service is left playing; this screen keeps
                    // its own list and isPlayingThisPlaylist stays false.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Replace the old list in the adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay deferred from creation runs once the service is connected: an explicit
                // index from the AutoPlayTrack extra wins over the generic pending flag, and both
                // are cleared so a reconnect does not start playback again.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service binding; set on connect and cleared on disconnect.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * On connect the cache service is given a current file name and then merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245718_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheHandle is dropped together with the binding.
            cacheHandle = null;
        }
    };

    private CacheConnectionHandle cacheHandle;
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles the cache service's per-url records with the files on disk
     * and with what the player is doing, returning true when any record changed so onPostExecute
     * redraws the list. It reads the activity's playlist, audioService and cacheService fields
     * from the worker thread, and each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * doInBackground dereferences this immediately, so it must be assigned before execute.
         */
        Radio245718 activity;

        @Override
        protected final Boolean doInBackground(Void... unused)
        {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Network state is sampled once per pass and used for every item.
                final boolean hasWifi = NetworkUtils.isWifi();
                final boolean isOnline = NetworkUtils.isOnline();

                int size, i;
                AudioItem item;

                if (activity.audioService != null)
                {
                    final boolean isNowPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, nowPlayingItem is AudioItem.empty(), so
                    // isNowPlayingItem is decided against an empty item.
                    AudioItem nowPlayingItem = isNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                            if (activity.cacheService.isItemSaved(url))
                            {
                                final CacheItem itemMetadata = activity.cacheService.getItem(url);
                                // A pinned record stays pinned only if a file name is recorded,
                                // its file exists and Wi-Fi is connected at this moment; otherwise
                                // it is unpinned, so a pass without Wi-Fi clears every pin it
                                // visits.
                                if (itemMetadata.pinned)
                                {
                                    boolean actuallySaved = hasWifi && activity.cacheService != null &&
                                            itemMetadata.fileName != null &&
                                            itemMetadata.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(itemMetadata.fileName)).exists();
                                    if (!actuallySaved)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED record is either pinned, when the
                                    // same checks succeed, or reset to NONE; both outcomes count
                                    // as a change.
                                    if (itemMetadata.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        final boolean actuallySaved = hasWifi && activity.cacheService != null &&
                                                itemMetadata.fileName != null &&
                                                itemMetadata.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(itemMetadata.fileName)).exists();
                                        if (actuallySaved)
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState currentState = itemMetadata.state;
                                // Queued downloads are resumed only while online and only for
                                // downloadable items that are not live streams.
                                if (isOnline && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    final boolean stream = item.type.isLiveStream();

                                    // Resume the download
                                    if (item.isDownloadable() && !stream)
                                    {
                                        activity.cacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    // PLAYING or STREAMING marks left on any item that is not the
                                    // one now playing from this list are turned into STOPPED.
                                    if (!isNowPlaying || !isNowPlayingItem)
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The now-playing item's state is written last from the player's
                            // state, so it overrides whatever the cache checks above set for it.
                            if (isNowPlaying && isNowPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; no playback states
                    // are written.
                    size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (activity.cacheService.isItemSaved(url))
                            {
                                final CacheItem itemMetadata = activity.cacheService.getItem(url);
                                if (itemMetadata.pinned)
                                {
                                    boolean actuallySaved = hasWifi && activity.cacheService != null &&
                                            itemMetadata.fileName != null &&
                                            itemMetadata.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(itemMetadata.fileName)).exists();
                                    if (!actuallySaved)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (itemMetadata.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        final boolean actuallySaved = hasWifi && activity.cacheService != null &&
                                                itemMetadata.fileName != null &&
                                                itemMetadata.fileName.length() > 0 &&
                                                new File(activity.cacheService.getItemPath(itemMetadata.fileName)).exists();
                                        if (actuallySaved)
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    if (activity.cacheService == null)
                    {
                    }
                }
            }

            // Stays false when the playlist or the cache service is missing, so nothing is
            // redrawn.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task skips the redraw.
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Each tick toggles the time label between visible and invisible; blinkVisible holds the phase
     * for the next tick. The receiver starts it for Stopped, Preparing and Playing and stops it
     * for Paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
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
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 is passed to setProgress unchanged; ProgressBar clamps it to its
                        // minimum.
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setElapsedTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Without a seek bar the loop reposts on timeView instead.
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors service broadcasts into the control bar. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so events from another list never touch these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the service must always send the
                // STATE extra as a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Stopped:
                    {
                        // Stopped resets progress to 0:00, shows the play button and starts the
                        // time label blinking.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Reset text
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // No action
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing:
                    {
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets progress to 0:00.
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                    }
                    break;

                    case Playing:
                    {
                        // syncPlayerState restarts the one-second progress loop and refreshes the
                        // title if needed.
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing, which shows as 0:00.
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedTime(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text is replaced by ""
                // unless the title already shows no_track, matching the reset in the Stopped
                // branch.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // Reset text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                // Error messages are shown in place of the title; a missing message is ignored.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED both adopt getCurrentPlaylist()
     * with the saved shuffle mode and repeat OFF, push it to the service and redraw; LOADED also
     * saves it, while EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // congruent is computed before playlist is replaced: true when the service is
                // bound and holds either no list or one isSameAs the old list. Example: service
                // holds A and this screen holds A gives true; service holds B gives false.
                boolean congruent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                final Playlist newList = Radio245718_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // congruent can only be true with audioService non-null, which guards this
                    // call.
                    if (congruent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    // Same blink handling as in onServiceConnected: a paused service stops the
                    // time label blinking.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load rebuilds the list by expansion, whose result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean congruent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                final Playlist newList = Radio245718_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (congruent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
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

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(final Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            final Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                // Callers set playlist to newList just before this call, so the equals case skips
                // index matching and goes straight to copying the playback state.
                if (!oldList.equals(playlist))
                {
                    // A service list that is not the same playlist keeps playing untouched: the
                    // method returns before setPlaylist.
                    if (!oldList.isSameAs(newList))
                        return;

                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is searched in the new list by object and then by uri.
                    // Example: index 3 no longer matches, uri found at 5, so the new current index
                    // is 5; not found gives -1 and the index stays as it was.
                    int newIndex = oldList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newList.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(newIndex))
                        newList.setCurrentIndex(newIndex);
                }
                // The service's playback state is copied so the new list reports the same state as
                // the one it replaces.
                newList.playbackState = audioService.getPlaybackState();
            }
            // With no old list, the new list is handed over directly.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Ids for managed dialogs shown with showDialog; the activity calls onCreateDialog once per id
     * and onPrepareDialog on each show, including when it recreates them after a configuration
     * change.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Item whose info is being fetched; saved as a Parcelable in onSaveInstanceState so the
     * progress dialog can restart the lookup after recreation, and cleared once info arrives,
     * fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Created with the activity on the main thread; task callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the view up lazily, since timeView may not exist yet when the first broadcast or sync
     * arrives.
     */
    private void setElapsedTime(String timeText)
    {
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * Selects index in this playlist, then, only if the adapter has an item there and the service
     * is bound, hands the list to the service and sends a PLAY start intent carrying TRACK_INDEX.
     * With no service the selection still moves but nothing plays.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem dataItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (dataItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing titleView makes the next syncPlayerState take the title from the service,
            // since it only sets the title when titleView is null.
            titleView = null;

            // When not yet bound, binding reuses the start intent; onServiceConnected then syncs
            // the views, and bindRequested keeps onStart from binding again.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerState();
            }
        }
    }

    /**
     * Last text put in the title; saved in the instance state and compared with no_track by the
     * receiver to decide whether to blank the title.
     */
    private String statusText;
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the manager's current playlist to a newly built one with this screen's id, the saved
     * shuffle mode and repeat OFF, then asks the manager to fill it from the four resource arrays
     * and save it to the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * and either stops the spinner started here.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245718_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245718/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio245718_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245718_track_files);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245718_track_titles);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245718_track_descriptions);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245718_track_types);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245718_playlist.json");
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The manager takes the list to save from its static current playlist, so that is set just
     * before the SAVE intent starts; the file name matches the one loadPlaylist reads.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.action.SAVE",
                null, this, Radio245718_PlaylistManager.class);
        saveIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245718_playlist.json");
        Radio245718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. When the service is already bound, pending autoplay runs here as
     * well.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio245718));
            }
            else
            {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null)
                {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            if (playlist != null && audioService != null)
            {
                if (autoPlayIndex >= 0)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean sameList = playlist.isSameAs(servicePlaylist);
                    // The autoplay track starts only while the service is stopped, or while it
                    // is paused on a different list. In any other state the request is dropped,
                    // because autoPlayIndex is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else if (autoPlayPending)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean sameList = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With nothing to autoplay the method returns early and skips the flag reset.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; scroll state goes instead to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins, and valueOf throws if the stored string is not a ShuffleMode name.
     * Without one, the order is this screen's list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            // Try the current playlist or player, whichever is available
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
                // Alternately, use the default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved row, defaulting to row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first completely visible row, or 0 when none is, plus the playlist's playback
     * state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Compares the lists with isSameAs rather than equals; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions count as writable.
     */
    private boolean canWriteSettings()
    {
        boolean writeOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return writeOk;
    }

    /**
     * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a null manager
     * counts as telephony present.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reuses one Toast, so quick successive toggles replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * refreshItem is the refresh menu entry, null when the menu is not built or refresh was
     * removed. progressPending remembers a spinner request made while refreshItem was null.
     * refreshNeeded keeps the refresh item in the menu. playlistExpandable drives saving in onStop
     * and reloading in onRestart.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Replaces the refresh action with a progress view; if the menu item is not there yet,
     * progressPending makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation()
    {
        boolean ready = false;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            ready = true;
        }

        progressPending = !ready;
    }

    /**
     * Restores the normal refresh icon and drops any spinner request still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * A textColor of -1 means derive the color from the toolbar theme; if that attribute does not
     * resolve, the previous textColorValue is kept. The play, pause and stop icons are tinted with
     * SRC_IN and the title and time text take the same color.
     */
    private void applyToolbarColor(final int textColor)
    {
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            textColorValue = textColor;
        }

        tintColorValue = textColorValue;

        // The tint color starts equal to the text color and is replaced by the theme's secondary
        // color when the theme attribute resolves.
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            tintColorValue = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), textColorValue);
        }

        ImageView image;
        image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(textColorValue, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(textColorValue, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColorValue);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColorValue);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pause is shown only when requested and the service is playing this list; otherwise play is
     * shown. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(final boolean showPause)
    {
        final boolean isSameList = isPlayingThisPlaylist();

        boolean pauseVisible = false;
        if (showPause && isSameList)
        {
            pauseVisible = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (pauseVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (pauseVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running info task, an AssetInfoTask, RemoteInfoTask or StreamInfoTask; cancelled from
     * the progress dialog and from onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri of the last live stream whose stats lookup returned nothing; isNewHtml makes a repeat
     * request for that same uri skip the lookup. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * False for a null url, so an item without a uri never starts a stats lookup.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Parent class names come from a resource array rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio245718_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private Toast toast = null;

    private int toolbarColor;
    private int textColorValue = 0xDFFFFFFF;
    private int tintColorValue = 0xDFFFFFFF;

    /**
     * Play sends the playlist's current index, or 0 without a playlist, to the service; prev and
     * next either step the service or, when it plays another list or none, only move this list's
     * selection and redraw it.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service's playlist is replaced here even if it was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;

                    final Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    startIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // Move the selection back
                    if (playlist != null)
                    {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    // Advance the selection
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The saved mode decides the toggle: SEQUENTIAL switches to SHUFFLE, any other
                // mode to SEQUENTIAL, each with a confirming toast.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or null mode counts as OFF.
                OUTER:
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break OUTER;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break OUTER;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break OUTER;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;

    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker for the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A textColor of -1 leaves the control bar background as it is; bodyColor goes to
     * applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int bodyColor)
    {
        if (textColor != -1)
        {
            toolbarColor = textColor;

            LinearLayout hideable = (LinearLayout)findViewById(R.id.music_controls);
            if (hideable != null)
                hideable.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int autoPlayIndex = -1;

    /**
     * Inflates the control bar, restores dialog and refresh state, then chooses how the playlist
     * arrives: while the manager is already busy only the refresh flags are set and its broadcast
     * will deliver the list; for an expandable list a load of the saved JSON is requested;
     * otherwise the list is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Radio245718_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id defined inside radio_controls on the inflated root instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean mayNeedInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that was pending at save time counts as needing info, which changes the
            // load age chosen below.
            mayNeedInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Only a saved title is put back; otherwise the title view keeps its layout text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack picks a row to play once service and list are ready; -1 means none.
            // autoPlayPending starts false, so only an explicit index triggers autoplay from here.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, its broadcast delivers the list; on a fresh start
        // the expandable flags are computed here, after recreation the restored values are kept.
        if (Radio245718_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245718_track_types,
                        R.array.Radio245718_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio245718_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245718_track_types,
                    R.array.Radio245718_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // maxAgeMillis is 1000*60*60*24 = 86,400,000 ms, one day, normally, and 0 when a
                // track-info dialog is showing or pending after recreation; it is passed to the
                // manager as MAX_AGE_MILLISECS.
                long maxAgeMillis = !showingTrackInfo && !mayNeedInfo ? 1000*60*60*24 : 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245718/radio_playlist_11";
                expander = expander.withResources(this,
                        R.array.Radio245718_track_files,
                        R.array.Radio245718_track_titles,
                        R.array.Radio245718_track_descriptions,
                        R.array.Radio245718_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Both buttons go to okListener, which tells them apart by the which argument; cancelListener
     * covers dismissal by back press or an outside tap.
     */
    private void showRationaleDialog(String rationale,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * resultCode is not consulted; write access is checked directly. On success the pending
     * request moves on to the storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a RingtoneManager type and runs it for pendingTrackIndex when
     * the first result is granted. The pending pair is cleared afterwards for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Serve both as permission request codes and as pendingPermissionType values; they share
     * numbers with the context menu group ids but are never compared with them.
     */
    private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;

    /**
     * Stores the pending request, then runs it at once when WRITE_EXTERNAL_STORAGE is already
     * granted, shows the rationale dialog first when the system advises it, or asks the system
     * directly. The answer comes back in onRequestPermissionsResult with permissionType as request
     * code.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE } ;
        boolean granted = ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
        if (!granted)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads pendingPermissionType when the button is pressed rather
                                // than capturing the parameter.
                                ActivityCompat.requestPermissions(Radio245718.this, permissions, pendingPermissionType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showRationaleDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, permissions, permissionType);
            }
        }
        else
        {
            // Already granted: the sound is set at once and the pending pair is cleared, so no
            // callback is expected.
            switch (permissionType)
            {
                case PERMISSION_REQUEST_STORAGE_ALARM: startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                case PERMISSION_REQUEST_STORAGE_NOTIFICATION: startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PERMISSION_REQUEST_STORAGE_RINGTONE: startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                default: break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * is handled in onActivityResult under WRITE_SETTINGS_ACTIVITY_REQUEST_CODE, where the stored
     * pair is picked up again.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: data URI selects this app's entry in the settings screen.
                        settingsIntent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showRationaleDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent startIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245718_PlaylistManager.class);
        startIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245718_playlist.json");
        startIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both must use the same key for a
     * value to survive recreation.
     */
    private static final String
            SHOWING_TRACK_INFO = "ShowingTrackInfo",
            GETTING_TRACK_INFO = "GettingTrackInfo",
            LAST_BAD_HTML = "LastBad7Html",
            STATUS_TEXT = "StatusText",
            START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            TRACK_INFO_TITLE = "TrackInfoTitle",
            TRACK_INFO_ALBUM = "TrackInfoAlbum",
            TRACK_INFO_ARTIST = "TrackInfoArtist",
            TRACK_INFO_YEAR = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * True while the info dialog is open; OK and cancel clear it, and onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's description, read in onSaveInstanceState and applied
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;

    /**
     * Called from task listeners, which need not be on the UI thread, so all UI work is posted to
     * handler. It fills the trackInfo fields, removes the progress dialog and shows
     * TRACK_INFO_DIALOG, whose onPrepareDialog copies the fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // Cleared at once so a later progress dialog does not start another lookup for this item.
        infoLoadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PENDING_DIALOG);

                    String shoutcast = "";
                    // A stats object identical to ListenerStats.empty() marks a failed lookup.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        final String newline = System.getProperty("line.separator");

                        // The stream's current song is added after a blank line when stats carry
                        // one, e.g. "Station" plus two line separators plus "Song".
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                                item.title + newline + newline + stats.getSongTitle() :
                                item.title;

                        // online equal to 0 selects the offline text, any other value the online
                        // text; listener counts and bitrate follow on separate lines.
                        shoutcast += getString(stats.online == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams show no artist, album or year, only the stats block and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream with no stats has its uri recorded, so the next info request
                    // for it skips the lookup and shows only the basic fields.
                    if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Creates each managed dialog once; content is filled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps the dialog from being refilled and its
                                // state from being saved after it closes.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
            }
            break;

            case TRACK_INFO_PENDING_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and discards the dialog
                // so a later request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO_DIALOG each optional section, artist, album, year, stream stats and
     * description, is shown with its heading and divider only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Fill in text fields
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to original position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits until the new text is laid out; scrolling now would be
                            // clamped to the old content height.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Starts the lookup for pendingItem each time the progress dialog is prepared, which
            // also happens when the activity recreates the dialog after a configuration change.
            case TRACK_INFO_PENDING_DIALOG:
            {
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream())
                    {
                        // A live stream whose uri matches lastBadHtml skips the stats request and
                        // shows the basic info straight away.
                        boolean freshInfo = isNewHtml(item.uri);
                        if (freshInfo)
                        {
                            pendingItem = item;

                            final StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStatsError(String url, int code)
                                {
                                    showTrackInfo(item, ListenerStats.empty());
                                }

                                @Override
                                public void onStatsLoaded(ListenerStats stats)
                                {
                                    showTrackInfo(item, stats);
                                }
                            };
                            final StreamInfoTask stationTask = new StreamInfoTask(listener);
                            infoLoadTask = stationTask;
                            stationTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // Files and assets go through a TrackInfoListener that posts back to the
                        // UI thread before touching dialogs.
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo audioItemInfo)
                            {
                                infoLoadTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                                            // Without info (an unreadable file) nothing more is shown.
                                            if (audioItemInfo != null)
                                            {
                                                // An empty tag title falls back to the playlist
                                                // item's title.
                                                trackInfoTitle = audioItemInfo.title != null && audioItemInfo.title.length() > 0
                                                        ? audioItemInfo.title : item.title;
                                                trackInfoArtist = audioItemInfo.artist;
                                                trackInfoAlbum = audioItemInfo.album;
                                                trackInfoYear = audioItemInfo.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            final AssetInfoTask infoTask = new AssetInfoTask(listener);
                            infoLoadTask = infoTask;

                            try
                            {
                                String path = item.uri;
                                String assetFolder = playlist != null ? playlist.audioFolder : null;
                                // Asset paths are taken relative to playlist.audioFolder when it
                                // is non-empty. For example, folder "audio" with url "a.mp3" opens
                                // "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    path = assetFolder + "/" + path;
                                // openFd throws for missing or compressed assets; the catch below
                                // then only closes the progress dialog.
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                infoTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other non-stream items are read from their uri by RemoteInfoTask.
                            final RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            infoLoadTask = infoTask;

                            infoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending the progress dialog is removed; posting defers the
                    // removal until the current show has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PENDING_DIALOG);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Binds the service and registers the receivers each time the activity becomes visible; onStop
     * reverses all of it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, so it exists while this screen is bound
        // even when nothing plays.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent bindIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            // Adding DEFAULT lets broadcasts that carry that category still match; broadcasts with
            // no category match anyway.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Covers a service bound before this start; a fresh bind syncs again in
        // onServiceConnected.
        syncPlayerState();
    }

    /**
     * Pulls title, elapsed time and play or pause state from the service when it plays this
     * screen's list, and starts the one-second progress loop if it is playing. Nothing changes
     * otherwise.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasNowPlaying = audioService.hasTrack();

            if (hasNowPlaying)
            {
                // The title is taken from the service only when titleView is unset, as after
                // playTrack or onStop, so a title set by the receiver is not overwritten.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setElapsedTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setElapsedTime("0:00");
                }

                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setElapsedTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
     * the service and unregisters the receivers; audioService itself is kept.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio245718_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs even when only a bind was requested, since bindService registered the
        // connection either way.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again after the activity returns.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the pending lookup, the info dialog's text and scroll offset, the title and the
     * refresh flags so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view so the description reopens where it
        // was left.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollArea = trackInfoView.findViewById(R.id.scrollview);
            if (scrollArea != null)
            {
                trackInfoScrollY = scrollArea.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved here so refreshPlaylistView can restore the row after recreation or after an
        // expansion.
        saveScrollPosition();

        retainingInstance = false;
    }

    private boolean autoPlayPending;

    /**
     * On return from the background an expandable list is refreshed: after an expansion it is
     * expanded again, after a save the saved file is loaded with a one-day age of 86,400,000 ms.
     * Other manager statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio245718_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Cancels a pending info lookup and drops the service reference; the binding was already
     * released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
