/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers; each action name is built from
 * getActionPrefix(). onHandleIntent sends each action to loadPlaylist, to savePlaylist or to the
 * expand path written inline. Each of these records its progress through setStatus, which updates
 * the volatile status field and also commits it to private SharedPreferences, so readStatus and
 * the isXxx helpers can query it from any context. SAVE and EXPAND work on the static
 * currentPlaylist, which a successful LOAD or EXPAND replaces. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets the shared cancelled flag and cancels the
 * loader and expander that the worker thread checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Radio245720_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each intent and each service instance in the process; SAVE and EXPAND
     * read it, and a failed LOAD or EXPAND leaves it unchanged.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError puts its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so onStartCommand and onDestroy cancel whichever of
     * the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created afresh for each EXPAND; the cancellation checks after a load also look at it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent; once set it stays set for this service instance, and both the
     * load and the expand paths check it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every result goes out through it, so receivers must register with the
     * local broadcast manager to hear them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Base of every action and broadcast name, for example this prefix plus "action.LOAD"; senders
     * and receivers must use it exactly.
     */
    public static String getActionPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.";
    }

    public Radio245720_PlaylistManager() {
        super("Radio245720_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the tasks:
        if (status != PlaylistStatus.SAVING) {
            // Skipped while status is SAVING, so a write still in progress is not marked
            // cancelled; the expander below is cancelled whatever the status is.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Every status change goes through here, so the in-memory field and the copy persisted under
     * the key STATUS stay in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * commit, not apply, so the value is written before the next step runs; readStatus reads the
     * same preferences name.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the extra is absent;
                // buildLoadIntent always sends 0 instead.
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                Playlist loadedPlaylist = null;

                // A missing or empty name fails at once with ERROR_LOADING, and no loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(fileName, maxPlaylistAgeMilliseconds);

                    // Cancellation takes priority over the result: even a playlist that loaded is
                    // dropped, and CANCELLED_LOADING is sent as an error.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only here on the load path, so a failed
                            // load keeps the previous playlist for SAVE and EXPAND.
                            setCurrentPlaylist(loadedPlaylist);
                            messageIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", fileName);
                            messageIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves the static current playlist; if nothing has set it yet, savePlaylist turns
                // the null into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                final Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistID = playlist.id;

                // Each id defaults to 0; the four string arrays they name are passed to expand in
                // the order files, titles, descriptions, track types.
                final int files_res_id = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                // A save needs both the flag and a name that is not empty; a null name passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived earlier stops the expand before any resources are read,
                // and the error carries the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else {
                    // load files, titles, descriptions and track types from resources:
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(files_res_id);
                            final String[] titles = resources.getStringArray(titles_res_id);
                            final String[] descriptions = resources.getStringArray(descriptions_res_id);
                            final String[] trackTypes = resources.getStringArray(track_types_res_id);

                            // Copies the metadata the constructor does not take, so the expanded
                            // playlist keeps it.
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.category = playlist.category;

                            expandedPlaylist = playlistExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // An expander cancelled during expand wins over any playlist it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the current playlist is replaced and
                        // PLAYLIST_EXPANDED is sent; the optional save runs last, so a save
                        // failure does not undo the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            messageIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                }
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and expander
     * while onHandleIntent is still busy on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, and onDestroy then cancels the loader and expander again; the
                // CANCEL intent is still handed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Intent buildLoadIntent(final Context _context, final String fileName) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, _context, Radio245720_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", fileName);
        // a maximum age of 0 means the saved playlist is never treated as stale
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns a playlist only when it loads, is not cancelled and is fresh; every other outcome
     * returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxPlaylistAgeMilliseconds) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                final long nowTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A loader that was cancelled but did not fail matches neither branch, so status
                // stays LOADING and onHandleIntent reports the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // playlist loaded from a file on disk
                    // check whether the playlist is still valid:

                    final long ageMilliseconds = nowTimestamp - playlistLoader.timestamp;

                    // With a max age of 86400000 and a file saved 90000000 ms ago, the age exceeds
                    // the limit and the playlist is STALE; a negative age, meaning a timestamp in
                    // the future, is also stale, and a max age of 0 or less turns the check off.
                    if (maxPlaylistAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxPlaylistAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        loadedPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Checks both inputs before anything is written; either failure reports ERROR_SAVING with the
     * file name, if there is one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean okToSave = true;

        if (playlist == null) {
            okToSave = false;
        }

        if (filename == null || "".equals(filename)) {
            okToSave = false;
        }

        if (!okToSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because this method is also reached from EXPAND, where status is EXPANDED;
        // onDestroy relies on SAVING to leave a running write alone.
        setStatus(PlaylistStatus.SAVING);

        // saving the playlist now...

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        // The new loader wraps the playlist and replaces playlistLoader, so a CANCEL during the
        // write reaches this save loader.
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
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
        final Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the file name and
     * playlist id are added only when they are not null, so expand errors carry the id and load or
     * save errors carry the file name.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistID != null) {
            notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Reads the persisted copy, so after the service has stopped it still reports the last status
     * that was set; it gives UNKNOWN when nothing was ever saved.
     */
    static PlaylistStatus readStatus(final ContextWrapper _context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = _context.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            final String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper _context) {
        return readStatus(_context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the preferences afresh, so it sees the latest committed status.
     */
    static boolean isLoadingOrExpanding(final  ContextWrapper _context) {
        final PlaylistStatus status = Radio245720_PlaylistManager.readStatus(_context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper _context) {
        final PlaylistStatus status = Radio245720_PlaylistManager.readStatus(_context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Non-private, so other classes can also replace the playlist that SAVE and EXPAND use.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio245720_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
