/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a file
 * into a playlist, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, SAVE writes the current playlist to a file, and CANCEL stops the work in progress.
 * Each step records a PlaylistStatus both in a field and in shared preferences. The static helpers
 * read that stored status, and results reach listeners as local broadcasts. A static
 * currentPlaylist carries the playlist from one job to the next: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it.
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

public class Radio245728_PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, which is why they are volatile. The same loader field holds
     * the loader used for loading and the one used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This field mirrors the last value setStatus stored. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A CANCEL intent sets this flag in onStartCommand. It is checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private static final String ACTION_BASE =
            "com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    private static final String EXTRA_BASE =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";
    private static final String SHARED_PREFS_BASE =
            "com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager";
    /**
     * Being static, this field outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio245728_PlaylistManager() {
        super("Radio245728_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_BASE + "action.LOAD", null,
                context,
                Radio245728_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE + "FILENAME", filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so a load started
        // through this intent accepts a file of any age. The 86400000 ms default in onHandleIntent
        // applies only when this extra is missing.
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on failure, cancellation or staleness, leaving the reason in status. Status is
     * not updated when the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        PlaylistStatus error;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The start time is taken before load so that the file's age is measured against the
            // moment loading began.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } else {
                // Example: with a loader timestamp of 1000 and a start of 5000, elapsed is 4000,
                // which is stale under a max age of 3000. A timestamp later than start gives a
                // negative elapsed value, and that is also treated as stale.
                long elapsedMillis = start - loader.timestamp;
                // A file older than the allowed age is treated as stale
                if (maxAgeMillis > 0L &&
                        (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            error = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
        }
        // This line is reached only from the catch blocks, because every path through the try
        // returns. The playlist is still null at this point.
        setStatus(error);

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. When no STATUS key has been written yet, the result
        // stays UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_BASE, 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Receivers append names such as "broadcast.PLAYLIST_LOADED" to this prefix to build their
     * intent filters.
     */
    public static String actionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus error = null;
        // A null playlist or a null or empty filename becomes ERROR_SAVING, followed by an error
        // broadcast that carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = PlaylistStatus.ERROR_SAVING;
        } else {
            // SAVING is set before the save starts so that onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_SAVING;
            }
        }
        setStatus(error);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_BASE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field as it stands at the moment of the call, so callers
     * set the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BASE + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASE + "STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the instance field, so code without a
     * reference to the service can ask about it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so they stay inside the app and rely on
        // onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a save still in progress is
        // not marked cancelled. Otherwise a pending or running load is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService hands intents to this method one at a time on its worker thread, in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_BASE + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked whatever loadPlaylist returned, and it wins over a
                    // loaded playlist. The flag, the loader or an expander left over from an
                    // earlier EXPAND can each trigger it.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds and no
                            // cancellation was seen.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
                            broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status holds the reason loadPlaylist left behind, such as
                            // NOT_FOUND or STALE.
                            broadcast.putExtra(EXTRA_BASE + "STATUS", status.name());
                            broadcast.putExtra(EXTRA_BASE + "FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist call.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = basePlaylist.id;
                    int playlistFilesResId =
                            intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
                    int playlistTitlesResId =
                            intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
                    int playlistDescriptionsResId =
                            intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
                    int playlistTrackTypesResId =
                            intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                    // Example: a null filename still passes this test, because "".equals(null) is
                    // false. If SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null
                    // name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding &=
                            intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrives before the expansion starts makes this branch return
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(playlistFilesResId);
                                String[] titles =
                                        resources.getStringArray(playlistTitlesResId);
                                String[] descriptions =
                                        resources.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(playlistTrackTypesResId);
                                // The base playlist's metadata is copied onto the expander so that
                                // the expanded playlist keeps it.
                                expander.title = basePlaylist.title;
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.genre = basePlaylist.genre;
                                playlist =
                                        expander.expand(files, titles, descriptions, trackTypes).
                                                build();
                            }
                        }
                    }
                    // A cancellation during the expansion wins over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before the optional
                        // save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_BASE + "PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs inside the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((ACTION_BASE + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When there is no current playlist, savePlaylist records ERROR_SAVING and
                // broadcasts the error.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method runs on the main thread before the intent is queued, so CANCEL takes effect
        // at once even while the worker is busy. super then still queues the intent, which reaches
        // the empty CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
