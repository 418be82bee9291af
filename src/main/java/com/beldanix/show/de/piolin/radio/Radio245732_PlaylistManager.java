/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a saved playlist file, an expand intent builds a larger playlist from string-array resources on
 * top of the current one, and a save intent writes the current playlist to a file. Each step
 * records a PlaylistStatus in the status field and in a private shared-preferences file under
 * STATUS_KEY, so the static getStatus and isBusy helpers can query progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save intents take as input. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the loader and expander that the queued work checks.
 */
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

public class Radio245732_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and set on a successful load or expand, or through
     * setCurrentPlaylist. It is null until then, and an expand or save that finds it null reports
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.LOAD";

    /**
     * Builds an expanded playlist from currentPlaylist plus the resource ids passed in the extras.
     */
    public static final String ACTION_EXPAND =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.EXPAND";

    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand; onHandleIntent does nothing with it.
     */
    public static final String ACTION_CANCEL =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.action.CANCEL";

    // shared preferences file name
    private static final String PLAYLIST_MANAGER_SHARED_PREFS =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager";

    /**
     * The shared-preferences name with a trailing dot, returned by getPrefix.
     */
    public static final String PLAYLIST_MANAGER_PREFIX = PLAYLIST_MANAGER_SHARED_PREFS +".";

    // PlaylistManager sends message when playlist is loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist and without cancellation, with the status name and
     * the filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // PlaylistManager sends message when playlist is expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // PlaylistManager sends message when playlist is saved
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // PlaylistManager sends message when there's an error
    public static final String BROADCAST_ERROR =
            "com.beldanix.show.de.piolin.radio.Radio245732.PlaylistManager.broadcast.ERROR";

    // status of playlist -- e.g., loading
    private static final String EXTRA_STATUS =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

    // playlist ID
    private static final String EXTRA_PLAYLIST_ID=
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    // file name of playlist
    public static final String EXTRA_FILENAME =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";

    // maximum age in milliseconds of saved playlist -- defaults to one day
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // file names and titles for an item in the playlist
    private static final String EXTRA_FILES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";

    // descriptions for an item in the playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // track types
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // save playlist on expansion?
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // statuses
    public static final String STATUS_KEY = "STATUS";

    // volatile: also accessed from onStartCommand() on the main thread
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast this service sends goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last value passed to setStatus. The error and not-loaded broadcasts read it, so
     * setStatus must be called before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Radio245732_PlaylistManager() {
        super("Radio245732_PlaylistManager");
    }

    /**
     * A max age of 0L turns off the staleness check in loadPlaylist, so any saved playlist is
     * accepted. An intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio245732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // load playlist with the given filename
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Returns null when the playlist is stale, not found, failed to read, or the loader
        // reports cancelled or failed. When cancelled the status stays as the caller set it
        // (LOADING).
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load is
        // running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // if passed in maxAgeMillisecs is not positive
                    // then accept playlist regardless of how old it is
                    long age = now - loader.timestamp;

                    // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
                    // 90000000 > maxAge, so the status is STALE and null is returned. A timestamp
                    // in the future gives a negative age and is also stale. A maxAge of 0 or less
                    // skips this test.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // playlist too old since stored
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context while no instance of the service is
     * running. It returns UNKNOWN when the key is absent. Stored values come only from putStatus
     * via name(), so they match a constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            if (sharedPreferences.contains(STATUS_KEY)) {

                String s = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expand intent is being handled, until it sets a later status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because one expand intent can end with
     * a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * True during a plain save and during any expansion.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }


    /**
     * Updates the in-memory field and the persisted copy, so callers of getStatus see the change
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        putStatus(STATUS_KEY, status);
    }

    private void sendSavedBroadcast(String filename) {

        // send broadcast that playlist was saved OK
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // share locally only
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, and the value is stored as the enum
     * constant's name.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();

            if (spEditor != null) {
                spEditor.putString(key, status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * The status name comes from the status field. A null filename or playlistId is left out of
     * the intent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        // send broadcast that there was an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // put in status to give activity more info
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // share locally only
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
     * ERROR_SAVING with an error broadcast carrying the given filename, which may be null. A
     * successful save returns early, so the final two lines run only for bad input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist. While status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // fail out below
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast has a manager to go through.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (workIntent != null) {

            final String action = workIntent.getAction();

            // LOADING is recorded first, so isBusyLoading is true during the read and stays the
            // status if the load is cancelled.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is missing; createLoadIntent passes 0 to
                // accept any age.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename skips the load and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // check to see if loading or expanding still cancelled
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {

                        // Cancellation takes priority over the result, so a playlist read just
                        // before the cancel is dropped and reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // send broadcast
                        Intent broadcastIntent = new Intent();
                        // The status sent here is whatever loadPlaylist() left: STALE, NOT_FOUND,
                        // ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // put in status to give activity more info
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // share locally only
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {

                        // broadcast only if playlist still exists
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            // share locally only
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so a setCurrentPlaylist call during the
                // expand does not change the base.
                Playlist basePlaylist = currentPlaylist;

                Playlist playlist = null;

                if (basePlaylist != null) {

                    String playlistId = basePlaylist.id;
                    String saveAsFilename = null;
                    boolean saveAfterExpanding = false;

                    // Resource ids missing from the intent default to 0.
                    int filesResId =
                            workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId =
                            workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId =
                            workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                            workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    saveAsFilename = workIntent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the boolean extra set to true and a filename other than "". A
                    // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveAsFilename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander =
                                    new Playlist.PlaylistExpander(basePlaylist.id,
                                            basePlaylist.name);

                            if (expander != null) {

                                String files[] =
                                        resources.getStringArray(filesResId);

                                String titles[] =
                                        resources.getStringArray(titlesResId);

                                String descriptions[] =
                                        resources.getStringArray(descriptionsResId);

                                String trackTypes[] =
                                        resources.getStringArray(trackTypesResId);

                                // Shuffle, repeat and start position carry over from the base
                                // playlist to the expanded one.
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.startIndex = basePlaylist.startIndex;
                                expander.startPosition = basePlaylist.startPosition;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() overrides any result and reports
                    // CANCELLED_EXPANDING with the base playlist's id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        // only broadcast if playlist still exists after update
                        if (playlist != null) {

                            // send broadcast that playlist was expanded OK
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the EXPANDED broadcast, so a
                            // receiver that calls getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            // share locally only
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand; the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again only when its input is valid.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before the intent is queued for
        // onHandleIntent. That is how a cancel can reach work that is already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // set flag to let loading or expanding check
            cancelled = true;

            if (loader != null) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which also cancels a pending or running loader or
            // expander.
            stopSelf();
        }

        // super queues the intent; for a cancel, onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
