/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand on the main thread can flag a running loader or expander as cancelled at
 * once. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static readStatus and is...Expanding helpers can report progress to any component holding a
 * Context. A loaded or expanded playlist becomes the static currentPlaylist, which later EXPAND
 * and SAVE requests read. Without an earlier successful LOAD or a setCurrentPlaylist call, EXPAND
 * reports ERROR_EXPANDING and SAVE reports ERROR_SAVING. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name.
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

public class Radio245733_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors, it outlives a single service run. It
     * holds whatever a successful LOAD, a successful EXPAND or setCurrentPlaylist last stored.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel. loader holds whichever loader ran last: a reading one
     * from loadPlaylist or a writing one from savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request on the main thread and checked by the worker between the steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. sendError and the NOT_LOADED
     * broadcast read it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the send methods use it
     * without a null check. Its broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Radio245733_PlaylistManager() {

        super("Radio245733_PlaylistManager");

    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file saved any time ago
     * is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio245733_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private static final String ACTION_LOAD =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the preferences file holding the persisted status. readStatus and putStatus must use
     * the same name and key for the value to round-trip.
     */
    private static final String PREF_PLAYLISTS_BUSINESS =
        "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Equals the start of each ACTION_ and BROADCAST_ string, so a receiver can match them by
     * prefix. The EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE operate on without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the playlist is stale, not found, failed to read or cancelled, and sets
     * the matching status. Cancellation leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The clock is read before loading, so age is measured from the start of the load.
                // Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives age
                // 90,000,000, which is over the limit, so the status becomes STALE and null is
                // returned.
                long now = System.currentTimeMillis();
                loader.load(Radio245733_PlaylistManager.this, filename);

                // A cancelled load skips both branches and returns null; onHandleIntent then
                // detects the cancel through loader.isCancelled.
                if (!loader.isCancelled()) {

                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // A positive max age rejects playlists saved too long ago or dated in the future
                        if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService learns of the loaded playlist here, before
                            // onHandleIntent stores it in currentPlaylist and broadcasts
                            // PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast that carries only the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            // SAVING is set again here because the EXPAND path reaches this method with status
            // EXPANDED. onDestroy reads SAVING to leave a running save uncancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL arriving during the save marks this saving
            // loader rather than the last reading one.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void sendPlaylistSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name comes from the field, so callers set the failure status first. The filename
     * and playlistId extras are added only when non-null.
     */
    private void sendError(String filename,  String playlistId) {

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

    /**
     * Each change is written through to preferences at once, so static readers in other components
     * see it without access to this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string is a name() written by
     * putStatus, which valueOf maps back to the same constant; a string that is not a constant
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLISTS_BUSINESS,
                Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            String stringStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringStatus);
        }

        return result;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences businessPrefs = getSharedPreferences(PREF_PLAYLISTS_BUSINESS,
                Context.MODE_PRIVATE);

        if (businessPrefs != null) {
            SharedPreferences.Editor editor = businessPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step.
                editor.commit();
            }
        }

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus s;
        s = readStatus(context);

        return s == PlaylistStatus.EXPANDING;

    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status, so it reflects
     * the last step written even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus s;
        s = readStatus(context);


        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus s;
        s = readStatus(context);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(Radio245733_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while the status is SAVING, so a save in progress is not cut
        // short. Any pending or running load, and any pending or running expansion, is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

         // IntentService calls this on its worker thread for one queued intent at a time, so LOAD,
         // EXPAND and SAVE never overlap one another.
         if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load, including the empty-filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) applies only when the
                // intent carries no max age; newLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);

                if ((filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load cancelled midway
                    // reports CANCELLED_LOADING even though loadPlaylist returned null.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            currentPlaylist = playlist;

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                    } else {

                        // A null result without cancellation carries the status loadPlaylist set
                        // (STALE, NOT_FOUND or ERROR_LOADING), so receivers can tell the reasons
                        // apart.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND builds a new playlist from four string-array resources whose ids come
                // from the intent. It replaces currentPlaylist only on success.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpanded = currentPlaylist;
                Playlist expanded = null;

                if (unexpanded != null) {

                    // Kept in a local so the error broadcasts below still name the playlist that
                    // was being expanded.
                    String unexpandedId = unexpanded.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion started is reported here, and the
                    // resource reads are skipped entirely.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, unexpanded.id);

                    } else if (unexpanded != null) {

                        Resources r = getResources();

                        if (r != null) {

                            // The expander is stored in the field before expand runs, so a CANCEL
                            // on the main thread can reach it through expander.cancel().
                            expander
                                    = new Playlist.PlaylistExpander(unexpanded.id,
                                    unexpanded.name);

                            if (expander != null) {

                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the properties of the unexpanded one
                                expander.description = unexpanded.description;
                                expander.category = unexpanded.category;
                                expander.author = unexpanded.author;
                                expander.version = unexpanded.version;

                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();

                            }

                        }
                    }

                    // A cancel that arrived while expand ran is caught by the expander's own flag
                    // in the next branch, before the result is used.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported before expanding started.
                    } else if (expander != null
                            && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, unexpandedId);

                    } else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist switches
                        // to the expanded one below.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // Saving follows the EXPANDED broadcast, so receivers see the expansion
                        // before the save outcome. savePlaylist moves the status to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, unexpandedId);
                    }

                } else {

                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes whatever currentPlaylist holds; if it holds none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int result;
        String action;

        if (intent != null) {

            action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, before the intent is
            // queued, so a cancel takes effect while an earlier request is still being handled on
            // the worker thread.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, which runs onDestroy and its
                // cancellation of any pending loader or expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it there;
        // other actions reach the worker thread only through this call.
        int superVal = super.onStartCommand(intent, flags, startId);
        result = superVal;

        return result;
    }


}
