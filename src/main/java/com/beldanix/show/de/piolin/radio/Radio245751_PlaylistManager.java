/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an app-local broadcast. Every step records a PlaylistStatus both in
 * the status field and in a private preferences file, so the static readStatus helpers can query
 * progress without a reference to the service. A loaded or expanded playlist becomes the static
 * currentPlaylist, so an EXPAND or SAVE request works on whatever the last successful LOAD or
 * EXPAND left there. A CANCEL intent is handled on the main thread in onStartCommand, which marks
 * the active loader and expander cancelled and then stops the service.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <a>{@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio245751_PlaylistManager extends IntentService {

    /**
     * The preferences file name is this prefix with its trailing dot dropped, so readStatus and
     * saveStatusPref open the same file.
     */
    private static final String PKG_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.";

    /*
     * Broadcast Indents
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancel; EXTRA_STATUS then tells receivers why,
     * such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static  final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status at sending time, plus EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when the caller knows them.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.ERROR";

    /*
     * Action indents
     */
    private static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.SAVE";
    /**
     * Intercepted in onStartCommand on the main thread, so it takes effect even while a long
     * request is still running on the worker.
     */
    public static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.CANCEL";

    /*
     * Extras
     */
    public static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by EXPAND, and ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The four resource-id extras name string-array resources that are passed to the expander; a
     * missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

    /*
     * Preferences
     */

    private static final String PREF_STATUS = "STATUS";

    /**
     * Zero or a negative value accepts a file of any age; when a LOAD intent lacks this extra, one
     * day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so it is shared with the static getter and setter; it is written on the worker thread
     * after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onDestroy and onStartCommand read or change them on the
     * main thread, while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL command and checked after a load and before an expand; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it, so receivers must register with the
     * same app-local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Radio245751_PlaylistManager() {
        super("Radio245751_PlaylistManager");
    }


    /**
     * Builds an explicit LOAD intent with max age 0, which loadPlaylist treats as accepting a file
     * of any age; hand it to startService.
     */
    static Intent newLoadIntent(final Context context,
                                final String filename
    ) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio245751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }



    /**
     * Returns null unless the file opened, was neither cancelled nor failed, and is young enough.
     * With maxAgeMillis 86400000, a file stamped two days ago gives STALE. A timestamp in the
     * future gives a negative age and is also STALE, unless maxAgeMillis is 0 or less. If the
     * loader reports cancelled without throwing, status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();


        Playlist res = null;

        if (loader != null) {

            try{

                // Taken before load(), so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // When the loader is cancelled, neither branch runs; onHandleIntent then notices
                // the cancel through loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                    // age is 3600000 and the file is accepted; with maxAgeMillis 0 the age is not
                    // checked.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        res = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(res);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return res;
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when nothing is stored;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {

        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                ctx.getSharedPreferences(PKG_PREFIX.substring(0, PKG_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            res = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return res;
    }



    public static String getActionPrefix() {
        return PKG_PREFIX;
    }


    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast,
     * and the loader is left untouched; otherwise the playlist is wrapped in a new loader, giving
     * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String toFilename) {

        if (playlistToSave == null || toFilename == null || "".equals(toFilename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
        }
        else {

            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null){
                try {

                    loader.save(this, toFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(toFilename);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(toFilename, null);
                }
            }
        }

    }

    /**
     * Keeps the in-memory field and the preference in step; commit() writes synchronously, so the
     * static readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME,
                filename);


        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        final SharedPreferences prefs =
                getSharedPreferences(PKG_PREFIX.substring(0, PKG_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }

    }

    /**
     * Reads the status field, so callers must set the failing status before calling this.
     */
    private void broadcastError(String filename, String id) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the persisted status, so they answer from the last setStatus call even
     * when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper c) {

        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress can finish; a
        // running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING){
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the file name is checked, so an invalid request passes through
                // LOADING and ends at ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);


                    // Any of three signals counts: the CANCEL flag, the loader's own state, or an
                    // expander still held from an earlier EXPAND on this instance.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()){

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        return;
                    }

                    // Reached when loading returned null without a cancel.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // Expands the static currentPlaylist with four string arrays named in the intent;
                // if there is no current playlist, the request ends in ERROR_EXPANDING and an
                // error broadcast with no ids.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expand.
                final Playlist currentPlaylist = Radio245751_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {

                    final String currentPlaylistId = currentPlaylist.id;

                    Playlist expandedPlaylist = null;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);


                    String onDiskFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null file name passes this test, so saving is tried and
                    // savePlaylist ends in ERROR_SAVING; an empty name skips saving.
                    boolean saveOnDiskAfterExpanding = !"".equals(onDiskFileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled){

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (currentPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {


                                // All four arrays are fetched before expanding;
                                // Resources.getStringArray throws NotFoundException for an id that
                                // names no array, 0 included.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesStr = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps it.
                                expander.baseUrl = currentPlaylist.baseUrl;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStr)
                                        .build();

                            }
                        }
                    }

                    // Relies on the status that the cancelled branch above set, so the error is
                    // not broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    }
                    else if (expandedPlaylist != null) {

                        // When saving follows, the status goes EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);


                        if (expandedPlaylist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // version.
                            Radio245751_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        if (saveOnDiskAfterExpanding) {

                            savePlaylist(expandedPlaylist, onDiskFileName);
                        }
                    }
                    else {

                        // Covers a null Resources object or an expander that produced nothing
                        // without being cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    }


                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none
                // has been loaded or set.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Radio245751_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
            // is why the flag, loader and expander are volatile.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf, onDestroy runs its own cancellation checks.
                stopSelf();

            }
        }
        // The intent is passed to super like any other; if it reaches onHandleIntent, no branch
        // matches it there.
        return super.onStartCommand(intent, flags, startId);
    }
}
