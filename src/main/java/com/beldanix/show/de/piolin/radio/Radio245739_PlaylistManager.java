/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist.
 * EXPAND builds a larger playlist from four string-array resources on top of that loaded playlist,
 * so a LOAD (or setLoadedPlaylist) must come first, and may then save it. SAVE writes
 * loadedPlaylist to a file. Each status change goes through setStatus, which keeps it both in a
 * field and in shared preferences so the static readStatus helpers can query it from outside the
 * service.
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

public class Radio245739_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the persisted status, stored as an enum name
     * under the single key PREF_STATUS.
     */
    private static final String PREFS_PLAYLISTS = "com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX =
            "com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast";
    public static final String ACTION_PREFIX =
            "com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.action";
    private static final String EXTRA_PREFIX =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * Applies only when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS extra; 86,400,000 ms is
     * 24 × 60 × 60 × 1000.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;//24h
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and only read afterwards; once true, each later
     * LOAD or EXPAND handled by this instance ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * below; it is replaced after every successful load or expansion.
     */
    private static Playlist loadedPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Radio245739_PlaylistManager() {
        super("Radio245739_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, since any value of
     * 0 or less skips the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Radio245739_PlaylistManager.ACTION_LOAD, null, context,
                Radio245739_PlaylistManager.class);
        intent.putExtra(Radio245739_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio245739_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * file is young enough; every other path returns null after recording a status for the caller
     * to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long loadingStart = System.currentTimeMillis();

                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Age is measured from when loading began, e.g. start 1,000,000 and file
                    // timestamp 900,000 give an age of 100,000 ms.
                    long playlistAge = loadingStart - fileLoader.timestamp;
                    // With the default 86,400,000 ms, an age of 100,000 is accepted as FRESH; a
                    // negative age, i.e. a timestamp later than the load start, is treated as
                    // STALE unless the check is disabled.
                    if (maxAgeMilliSecs <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status another call to setStatus persisted, falling back to UNKNOWN when the key
     * is absent; a stored name outside the enum makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status =
                    PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers treat an expansion in progress like a load
        // in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Busy means a save or an expansion is running; a plain LOAD does not count.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    public static String getActionPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.";
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is left to finish
        // while a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
        // which is why cancellation is done here rather than waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent reaches it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING with the filename (possibly null) in the
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileLoader with a loader that wraps the playlist also means onDestroy sees
        // this loader while status is SAVING and leaves it alone.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader != null)
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }
    /**
     * Setting the field before persisting matters because broadcastError reads the field, so
     * callers call this before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    private void saveStatus(String aspect, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_PLAYLISTS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(aspect, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns why the operation failed from this status, which is whatever
        // setStatus last recorded.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra falls back to the 24 h default; createLoadIntent always sets 0
                // instead.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns because a CANCEL may arrive on
                // the main thread while loadPlaylist is running.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell these cases apart.
                if (playlist == null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                else {
                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist
                        // finds the playlist whose id it was sent.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist, never from a
                // file.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept because playlist is later replaced by the expanded copy or null, and the
                // error broadcasts still need the id.
                final String id = playlist.id;

                // All four ids default to 0, but each is passed to getStringArray, so callers need
                // to supply real string-array resource ids.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename with the flag set reaches
                // savePlaylist and ends in ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any work so a CANCEL received while earlier intents were queued
                // skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander takes id and name in its constructor; the copied title,
                        // creator, info and image keep the expanded playlist's metadata equal to
                        // the loaded one.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.image = playlist.image;
                            Playlist expanded =
                                    expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                            playlist = expanded;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // Cancellation wins over a built result: even if expansion produced a playlist, a
                // cancelled expander yields CANCELLED_EXPANDING and no EXPANDED broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which loadedPlaylist also
                    // becomes.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, and savePlaylist then moves the
                    // status on to SAVING and SAVED or ERROR_SAVING, overwriting EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this point, which can be the expanded
                // playlist from an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
