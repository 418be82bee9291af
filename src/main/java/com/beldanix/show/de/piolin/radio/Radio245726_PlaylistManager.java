/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age, EXPAND builds a full playlist from the current playlist plus four
 * resource string arrays, and SAVE writes the current playlist to a file. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The current playlist sits in a
 * static field, so expand and save act on whatever a load, expand or setter last put there. Every
 * status change is also written to private SharedPreferences, so readStatus and the
 * isSaving/isLoading/isExpanding checks can ask from any context.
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
 * Application part (service) responsible for managing playlists: loading,
 * saving etc.
 *
 * Note that an "expanded" playlist is built from data in resources (string arrays), using
 * the playlist expander.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Radio245726_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread.
     */
    private static final String ACTION_BASE_NAME = Radio245726_PlaylistManager.class.getSimpleName();

    /**
     * Common prefix of the actions and broadcasts of this service.
     *
     * @return common action prefix (com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.)
     */
    public static String getActionPrefix() {
        // Actions and broadcast names are built from this literal, while the EXTRA_ keys below use
        // their own literal prefix, so changing one does not change the other.
        return "com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.";
    }

    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent a
     * LOAD uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_BASE = getActionPrefix() + "broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    /**
     * Key of the status entry in the preferences file; EXTRA_STATUS is the broadcast extra that
     * carries the same status name.
     */
    private static final String STATUS_PARAM = "STATUS";
    private static final String EXTRA_STATUS =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    public static final String EXTRA_FILES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + ".PLAYLIST_SAVED";

    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while the
     * worker thread uses it; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created anew for each EXPAND and kept here so a CANCEL or onDestroy can stop it mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    // the current playlist; this is static/shared so other components can get it
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared in this class, so it affects every later LOAD and
     * EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio245726_PlaylistManager() {
        super(ACTION_BASE_NAME);
    }

    /**
     * EXPANDING counts here as well, since an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that persistStatus wrote to the same preferences file; returns UNKNOWN when
     * nothing is stored yet. Enum valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        final PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                wrapper.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PARAM)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_PARAM,
                    PlaylistStatus.UNKNOWN.name()));
        } else {
            return rc;
        }
    }

    /**
     * The max age of 0 turns off the staleness check, so a playlist stored here is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c,
                Radio245726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written from the worker thread after a load or expand and read by other components through
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Updates the field and then the persisted copy, so a broadcast sent right after this reads
     * the new status name.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PARAM, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        // The intent can be null when the system restarts the service, so it is checked before
        // reading the action.
        if (intent != null) {

            final String action = intent.getAction();

            // Cancel is acted on here, on the main thread, because onHandleIntent only sees it
            // after the running intent finishes; the flag, the loader state and the expander are
            // all marked so that whichever step is running sees the cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels pending or running loader
                // and expander work.
                stopSelf();
            }
        }

        // The intent is still queued, CANCEL included; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A missing or empty filename gives ERROR_LOADING; a null filename adds no
                // filename extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename,
                            maxAgeMillisecs);

                    // Cancellation wins over a loaded result: the broadcast reports
                    // CANCELLED_LOADING and the current playlist is not replaced.
                    if (cancelled
                            || (playlistStore != null && playlistStore
                                    .isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                final Intent broadcastIntent =
                                        new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(p);
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        p.id);
                                localBroadcastManager
                                        .sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // p is null here when the playlist was stale, not found, failed or
                            // unreadable. EXTRA_STATUS carries the reason.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            localBroadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expanding needs a current playlist as its skeleton; with none the branch reports
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist skeletonPlaylist = getCurrentPlaylist();
                String playlistId = null; // for error reporting

                if (skeletonPlaylist != null) {

                    playlistId = skeletonPlaylist.id;

                    // All four resource ids must be supplied: an absent extra becomes 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test: with the flag set, savePlaylist(expanded,
                    // null) then sets ERROR_SAVING and broadcasts an error.
                    final boolean shouldSaveAfterExpanding =
                            (!("".equals(saveFilename)) && intent
                                    .getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false));

                    Playlist expanded = null;

                    // A cancel received before the expander is created ends the branch with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    } else if (skeletonPlaylist != null) {

                        final Resources r = getResources();

                        if (r != null) {

                            // Assigned to the field before the long expand call so onStartCommand
                            // can cancel it during expand.
                            expander = new Playlist.PlaylistExpander(
                                    skeletonPlaylist.id,
                                    skeletonPlaylist.name);

                            if (expander != null) {

                                final String[] files =
                                        r.getStringArray(filesResId);
                                final String[] titles =
                                        r.getStringArray(titlesResId);
                                final String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        r.getStringArray(trackTypesResId);

                                // add additional playlist
                                // properties to the final
                                // expanded playlist

                                expander.description = skeletonPlaylist.description;
                                expander.version = skeletonPlaylist.version;
                                expander.author = skeletonPlaylist.author;
                                expander.image = skeletonPlaylist.image;

                                // expand takes the four arrays in this order, and build produces
                                // the finished Playlist.
                                expanded = expander.expand(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expanding wins even when a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // expanding the playlist was
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {

                        // AudioService hears of the expanded playlist before the current playlist
                        // is replaced and before the broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            localBroadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; the status then moves to SAVING and
                        // ends as SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expanded, saveFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand in
                // order for us to see the cancel
                // call even when onHandleIntent
                // is still handling
            }
        }
    }

    /**
     * Wraps the playlist in a new loader held in playlistStore and writes it; SAVED and the saved
     * broadcast come only from a save that returns normally. Bad arguments and an IOException both
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                // Any exception other than IOException is not caught here and leaves the status at
                // SAVING.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below from running after a
                // good save.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field when sending, so callers must set the error status
     * first; null filename or id leaves that extra out.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough, and sets the status
     * for every outcome except a cancelled load. For example, with maxAge 86400000 and a stored
     * timestamp 90000000 ms before now, the age of 90000000 exceeds the limit, so the status is
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled load sets no status and returns null; the caller's cancel check then
                // reports it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    final long ageMillisecs =
                            (now - playlistStore.timestamp);

                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore
                                .toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the loaded playlist here, before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Uses the same preferences file name as readStatus; commit writes synchronously, which here
     * blocks the worker thread and not the UI.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();

            }
        }
    }

}
