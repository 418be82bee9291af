package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling tasks related to {@link Playlist}s
 */
public class Podcast26961_PlaylistManager
    extends IntentService
{
    // Actions this IntentService can perform
    private static final String ACTION_LOAD =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.CANCEL";

    // Parameters for those actions
    private static final String EXTRA_FILENAME =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME =
        "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager";

    /**
     * Kept both here and in shared preferences. broadcastError and the NOT_LOADED broadcast read
     * this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so a playlist loaded by one instance of this service is still there for an EXPAND or
     * SAVE handled by a later instance, after the service has stopped and been recreated.
     */
    private static Playlist currentPlaylist; // currently loaded Playlist
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled; // set by ACTION_CANCEL

    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by load and save, and each call replaces it. Volatile because onStartCommand and
     * onDestroy cancel it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast26961_PlaylistManager()
    {
        super("Podcast26961_PlaylistManager");
    }

    /**
     * @param context {@link Context}
     * @param fileName {@link String} file name of saved Playlist
     * @return {@link Intent} for loading Playlist data
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent i = new Intent(ACTION_LOAD, null, context,
            Podcast26961_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the age check in loadPlaylist, so a file of any age loads. Omitting the
        // extra would instead apply the one-day default read in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    private Playlist loadPlaylist(String fileName, final long maxAgeMilliSeconds)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();

        if (store != null)
        {
            try
            {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                final long nowDate = System.currentTimeMillis();

                // Load data from saved file
                store.load(this, fileName);

                // On cancel no status is set here. The status stays LOADING and null is returned.
                // On failure the status becomes ERROR_LOADING and null is returned.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // With the default 86400000 ms, a file modified 25 hours ago gives 90000000 ms
                    // and is STALE. With a maximum age of 0 the same file is FRESH.
                    final long playlistAge = nowDate - store.timestamp;

                    if (maxAgeMilliSeconds > 0 &&
                         (playlistAge < 0 || playlistAge > maxAgeMilliSeconds))
                         // playlist from the future or older than allowed?
                    {
                        // A stale playlist is not returned, so onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e)
            {
                // Must stay ahead of the IOException handler, since FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param Context {@link ContextWrapper}
     * @return {@link PlaylistStatus} previously read from preferences
     */
    static PlaylistStatus getStatus(final ContextWrapper Context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant. Renaming a constant therefore breaks statuses already
            // persisted.
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return {@link String} common prefix of this class's action and broadcast names
     */
    public static String getPrefix()
    {
        // Matches the ACTION_ and BROADCAST_ names. The EXTRA_ names use a different prefix
        // without "Podcast26961".
        return "com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.";
    }

    static void setPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist data to a file
     *
     * @param playlist {@link Playlist} data to be saved
     * @param fileName {@link String} file name
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        boolean error = true;

        // A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null)
            {
                try
                {
                    store.save(this, fileName);
                    // Set before the broadcast so receivers that call getStatus see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    broadcastPlaylistSaved(fileName);
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * @param newStatus {@link PlaylistStatus} new status
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        // Persisted so the static isBusy, isActive and isSaved checks
        // work from any component without a reference to this service.
        writeStatus("STATUS", newStatus);
    }

    /**
     * Broadcast that saving playlist has finished
     * @param fileName {@link String} file name
     */
    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves {@link PlaylistStatus} to shared preferences
     *
     * @param key {@link String} key
     * @param value {@link PlaylistStatus} PlaylistStatus (name) to be associated to key in prefs
     */
    private void writeStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences prefs =
            this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Locally store everything
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the status is in preferences before the next
                // step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast with error details
     *
     * @param fileName {@link String} possibly file name
     * @param playlistId {@link String} possibly playlist ID
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the error status first.
        i.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            i.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return {@link Playlist} or null if not loaded
     */
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @return boolean true if already expanding Playlist, false otherwise
     */
    static boolean isBusy(final ContextWrapper Context)
    {
        return (getStatus(Context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return boolean true if already loading or expanding Playlist, false otherwise
     */
    static boolean isActive(final ContextWrapper Context)
    {
        final PlaylistStatus status = getStatus(Context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return boolean true if already saving or expanding Playlist, false otherwise
     */
    static boolean isSaved(final ContextWrapper Context)
    {
        final PlaylistStatus status = getStatus(Context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast can rely on
        // this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy()
    {
        // Cancel loading, if applicable
        if (status != PlaylistStatus.SAVING && store != null &&
            (store.isPending() || store.isRunning()))
        {
            // Not reached while the status is SAVING, so destroying the service does not cut a
            // running save short; a pending or running load is cancelled.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expanding, if applicable
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, so a long LOAD or EXPAND holds back
        // every later intent.
        if (intent != null)
        {
            final String action = intent.getAction();

            /////////////////////////// ACTION_LOAD ///////////////////////////

            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;
                // Set first so isActive reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent. createLoadIntent always sends 0,
                // which disables the check.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // one day

                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // An expander left cancelled by an earlier EXPAND on this instance also blocks the
                // LOADED broadcast.
                if (playlist != null && !cancelled && (store == null || !store.isCancelled()) &&
                         (expander == null || !expander.isCancelled()))
                {
                    // Tell everybody we got it
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers calling getPlaylist get the
                    // new playlist.
                    setPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                { // Either playlist wasn't loaded or we're canceling
                    if (!cancelled && (store == null || !store.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                    { // Tell we couldn't load the playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    { // Tell we're trying to stop
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }

            /////////////////////////// ACTION_EXPAND ///////////////////////////
            else if (ACTION_EXPAND.equals(action))
            {
                String playlistId = null;
                Playlist expandedList;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basicPlaylist = getPlaylist();

                if (basicPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    playlistId = basicPlaylist.id;
                }

                // The default 0 is not a resource ID, so getStringArray throws if any of the four
                // array extras is missing.
                final int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables saving. A null name still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false);

                // Cancelled before expanding
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.id);
                    expandedList = null;
                    return;
                }
                else
                {
                    // Expand playlist here
                    if (basicPlaylist == null)
                    {
                        expandedList = null;
                    }
                    else
                    { // Read the resource arrays describing the tracks
                        final Resources resources = getResources();

                        if (resources == null)
                        {
                            expandedList = null;
                        }
                        else
                        {
                            expander = new Playlist.PlaylistExpander(
                                basicPlaylist.id, basicPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descsResID);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResID);
                                expander.intro = basicPlaylist.intro;
                                expander.outro = basicPlaylist.outro;
                                expander.promo = basicPlaylist.promo;
                                expander.weather = basicPlaylist.weather;
                                // The owner and source go along, so the detail screen adopts the
                                // expanded list as its own.
                                expander.ownerClassName = basicPlaylist.ownerClassName;
                                expander.source = basicPlaylist.source;
                                expandedList = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else
                            {
                                expandedList = null;
                            }
                        }
                    }
                }

                // A cancel that arrives during build discards the result even though a list was
                // built.
                if (expander != null && expander.isCancelled())
                { // We tried to cancel
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedList != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist to AudioService
                    AudioService.onPlaylistExpanded(expandedList);
                }
                else
                { // Tell that expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedList != null)
                {
                    // Tell everybody we expanded it
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the basic playlist, so a later SAVE writes the expanded one.
                    setPlaylist(expandedList);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    return;
                }

                if (saveAfterExpanding)
                {
                    savePlaylist(expandedList, fileName);
                }
            }

            /////////////////////////// ACTION_SAVE ///////////////////////////
            else if (ACTION_SAVE.equals(action))
            {
                // Save current playlist data to file
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }

            ///////////////////////////// ACTION_CANCEL /////////////////////////////
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here, handled in onStartCommand
            }
        }
    }

    /**
     * Stops blocking action of onHandleIntent, if applicable
     *
     * @param intent {@link Intent}
     * @param flags int
     * @param startId int
     * @return int result of {@link IntentService#onStartCommand}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still blocked on an earlier load or expand.
        if (intent != null)
        {
            final String action = intent.getAction();

            ///////////////////////////// ACTION_CANCEL /////////////////////////////
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel loading and expanding, if applicable
                cancelled = true;

                if (store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
