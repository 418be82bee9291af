/*
 * Runs playlist jobs on the IntentService worker thread. ACTION_LOAD reads a playlist file and
 * checks its age, ACTION_EXPAND rebuilds the shared current playlist from four string-array
 * resources and may then save it, and ACTION_SAVE writes the current playlist to a file. Results
 * go out as local broadcasts, and the static currentPlaylist is set before each loaded or expanded
 * broadcast so receivers can read it. Load, expand and save each record a PlaylistStatus both in a
 * field and in SharedPreferences, where the static isLoading, isExpanding, isSaving and getStatus
 * read it from any context. ACTION_CANCEL is acted on in onStartCommand on the main thread, by
 * flagging the service and cancelling the running loader or expander.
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

/**
 * Service that loads, expands and saves a {@link Playlist}.
 * <p>
 * Long-running tasks are performed on a worker thread and can be cancelled.
 */
public class Radio245747_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix of the action and broadcast names and also as the SharedPreferences
     * file name where the status is kept; the EXTRA_ keys do not use it.
     */
    private static final String PREFIX = "com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status given to setStatus; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the latest load or save; loadPlaylist and savePlaylist each replace it, and the
     * main thread cancels it through its state field.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest ACTION_EXPAND, cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL and never reset, so every later load or expand handled by this service
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared across instances and threads; load and expand write it before their success
     * broadcasts, and ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio245747_PlaylistManager() {
        super("Radio245747_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; once load returns,
                    // loadPlaylist sees isCancelled and returns null, and onHandleIntent reports
                    // CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, so only a load is cancelled here, while a running or
        // pending expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to 86400000 ms, which is 24 hours; buildLoadIntent
                // passes 0 instead, meaning no limit.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then carries the filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading, so a cancel that arrived during the load overrides
                // whatever status loadPlaylist set; for example NOT_FOUND becomes
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) { // loaded ok
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist); // set before broadcasting, the receiver reads it

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent); // Broadcast playlist ID and filename
                    }
                } else { // not loaded
                    // Reached with status NOT_FOUND, STALE or ERROR_LOADING, whichever
                    // loadPlaylist set before returning null; EXTRA_STATUS tells receivers which
                    // one.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by the last load or expand; with none, it
                // fails with ERROR_EXPANDING and an error broadcast carrying no id.
                Playlist containerPlaylist = currentPlaylist;

                if (containerPlaylist != null) {
                    String expandedPlaylistId = containerPlaylist.id;
                    // Each resource id is 0 when its extra is missing; the four ids name string
                    // arrays that are passed together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if ((containerPlaylist != null)) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(containerPlaylist.id, containerPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the container's source,
                                    // directory and extra data, and the container's audioFolder
                                    // goes into the expander's artist field.
                                    expander.source = containerPlaylist.source;
                                    expander.dirName = containerPlaylist.dirName;
                                    expander.artist = containerPlaylist.audioFolder;
                                    expander.extra = containerPlaylist.extra;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before expansion starts reports CANCELLED_EXPANDING with
                        // the container's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, containerPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }

                    // A cancel during expansion throws away whatever was built, even a non-null
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and the
                        // expanded broadcast sent; the optional save comes last, so its SAVED or
                        // ERROR_SAVING status follows EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Counts EXPANDING as loading; it reads the stored status, so any component holding a context
     * can call it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expansion ends in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns an {@link Intent} that, when started, loads the given playlist file with no age limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio245747_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no age limit
        return intent;
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREFIX, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status1) {
        status = status1;
        saveStatus("STATUS", status1);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFIX, 0);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXTRA_STATUS carries the status the caller has already set, so receivers can tell a
     * cancellation from a failure; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param filename    The name of the local file
     * @param maxAgeMilliseconds The maximum age in milliseconds, 0 for no age limit
     *
     * @return The loaded {@link Playlist}, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Storing the new loader in the field lets onStartCommand and onDestroy cancel it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the load began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // No playlist is returned and a failure sets ERROR_LOADING; the caller's cancel
                // check or not-loaded broadcast handles the rest.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long filethen = loader.timestamp;
                    // Example: with a 86400000 ms limit, a file stamped 90000000 ms before now
                    // gives an elapsed time of 90000000, above the limit, so STALE; a timestamp
                    // after now gives a negative elapsed time and is STALE too.
                    long elapsed = (now - filethen);

                    // Check maximum age; 0 or less means no limit
                    if (maxAgeMilliseconds > 0 && (elapsed < 0 || elapsed > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Holding the save in the loader field keeps it visible to onDestroy, which leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on bad input or an IOException; the error broadcast carries the filename when it
        // is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
