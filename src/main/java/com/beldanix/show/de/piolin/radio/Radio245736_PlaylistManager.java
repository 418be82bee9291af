/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records its progress through
 * setStatus, which keeps an instance field and also writes the status name to private shared
 * preferences, so the static readStatus helpers can report it from any context. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. The current playlist
 * sits in a static field: a successful load or expand replaces it, and expand and save read it, so
 * a load is needed before either. Cancel intents are caught in onStartCommand on the main thread,
 * which sets flags that the worker checks between steps.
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

public class Radio245736_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX is also the shared-preferences file name once its trailing dot is removed; see
     * readStatus and saveStatus.
     */
    private static final String ACTION_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra params
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Only the load action reads this. Zero or less turns off the age check in loadPlaylist;
     * createLoadIntent always sends zero, and an intent without the extra defaults to 86400000 ms,
     * which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename that is not empty; see the check in the expand
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Playlist status & preferences
    private static Playlist loadedPlaylist = null;
    /**
     * Holds the last value passed to setStatus. Broadcasts read it for EXTRA_STATUS, and onDestroy
     * checks it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a cancel intent on the main thread and read by the worker thread, so it is
     * volatile. No shown code clears it, so once it is set, later load and expand requests on this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    // Broadcast related
    private LocalBroadcastManager broadcastManager;

    // Load & save related
    private volatile Playlist.PlaylistLoader loader;

    // Expand related
    private volatile Playlist.PlaylistExpander expander;

    public Radio245736_PlaylistManager() {
        super("Radio245736_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service for the load action. The max age of 0L
     * means the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio245736_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio245736_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Reads the status that saveStatus stored in the same preferences file, or returns UNKNOWN
     * when there is no STATUS key. valueOf throws IllegalArgumentException if the stored string
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Drops the trailing dot, so the file name is
        // "com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager".
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the instance field. The value outlives the service
     * and reflects whatever was written last: for example, a load that ended FRESH makes this
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. The IntentService lifecycle calls onCreate
        // before any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any active load or save operation
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any active expanding operations
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        // Let the OS proceed to destroy the service
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any validation so that isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends the request with ERROR_LOADING. A null filename
                // adds no filename extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Sets the final FRESH, STALE, NOT_FOUND or ERROR_LOADING status, and returns null
                // for every outcome except FRESH.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If any of these is true, the result is discarded, even a loaded playlist, and
                // CANCELLED_LOADING is reported. The expander check looks at an earlier expand
                // request on this instance.
                if (cancelled ||
                        (loader != null && loader.isRunning()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getLoadedPlaylist already sees the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Carries the status that loadPlaylist left, for example STALE when the file
                    // is older than maxAge or NOT_FOUND when it is missing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // The local copy keeps the source fixed for the rest of the request even if
                    // the static field is replaced.
                    Playlist sourcePlaylist = loadedPlaylist;
                    if (sourcePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String id = sourcePlaylist.id;

                    // A missing resource id defaults to 0. getStringArray rejects 0 with
                    // Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source's id and name here, then its source,
                            // description, audio folder and kind field by field. expand consumes
                            // the four string arrays, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.source = sourcePlaylist.source;
                                expander.description = sourcePlaylist.description;
                                expander.audioFolder = sourcePlaylist.audioFolder;
                                expander.type = sourcePlaylist.kind;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy can arrive while expand runs. It
                    // is checked only afterwards, and it discards the expanded result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist before loadedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load branch, so receivers
                            // read the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs synchronously on this worker thread. The status moves on to SAVING
                        // and then to SAVED or ERROR_SAVING, and the save broadcast follows the
                        // expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);

                    // Saves whatever the static field holds. When nothing is loaded, savePlaylist
                    // reports ERROR_SAVING.
                    Playlist playlist = loadedPlaylist;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // Cancellation is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
     * reaches a request that is already running. Cancel intents still go to super and are queued,
     * where onHandleIntent does nothing with them. stopSelf then ends the service, which runs
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads through a new PlaylistLoader kept in the field so that the cancel paths can reach it.
     * Freshness is judged against the time taken just before loading. Example: with maxAge
     * 86400000 and a timestamp two days old, age is 172800000, so the status becomes STALE and
     * null is returned. A timestamp in the future gives a negative age, which also counts as stale
     * unless maxAge is at most zero. A cancelled loader that has not failed leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only the FRESH path builds a playlist and tells AudioService about it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
     * through a new PlaylistLoader that wraps the playlist, and reports SAVED with a saved
     * broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the shared field while the status is SAVING, which onDestroy
        // reads so that it leaves this save running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                if (false) throw new IOException();
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the stored copy together, so broadcastError and readStatus see the
     * same new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before it returns and blocks this worker thread, so a readStatus
                // right afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name is the only thing that tells receivers which failure occurred, for example
     * CANCELLED_LOADING or ERROR_SAVING. The filename and id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
