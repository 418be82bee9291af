/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands the current playlist from string-array resources, or saves the current
 * playlist to a file, as the intent action selects. Each step records a status both in the
 * instance field and in shared preferences, so the static isLoading, isSaving and isExpanding
 * queries can read progress from any context without binding to the service. A loaded or expanded
 * playlist becomes the static current playlist, which the expand and save actions take as input,
 * so a load or expansion must come first. Results go out as local broadcasts carrying the file
 * name, playlist id or status name, and a CANCEL intent handled in onStartCommand flags the
 * running loader or expander and stops the service.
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

public class Radio245749_PlaylistManager extends IntentService {
    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Shared by all instances and by package callers. It is set by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and read by the expand and save actions. It is a plain
     * static field with no synchronization.
     */
    private static Playlist currentPlaylist;

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper applicationContext) {
        return readStatus(applicationContext) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoading(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSaving(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio245749_PlaylistManager() {
        super("Radio245749_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so load and expand intents that this instance
     * handles afterwards end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish. A running or pending load is marked
        // cancelled, and so is an expansion.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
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
                // default maximum age: one day
                long maxAgeMs   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING. With null, the error
                // broadcast has no file name extra, because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null);
                   return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // Checked after loadPlaylist returns, so a cancel turns the result into
                // CANCELLED_LOADING even when a playlist was read. The expander check also sees an
                // expander left by an earlier expand intent on this instance.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and the not-loaded
                // broadcast reports which one in its status extra.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or an earlier expansion must
                // have set it. Without one, the expand ends as ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = sourcePlaylist.id;
                // All four ids are needed, because each one is passed to getStringArray below.
                int portraitFilesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int portraitTitlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int portraitDescrResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int portraitTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename             = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null name leaves the choice to the extra,
                // and if the extra is true, savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding  = "".equals(filename) ? false :
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String [] filesArray = r.getStringArray(portraitFilesResId);
                            String [] titlesArray = r.getStringArray(portraitTitlesResId);
                            String [] descrArray = r.getStringArray(portraitDescrResId);
                            String [] typesArray = r.getStringArray(portraitTrackTypesResId);
                            // The source's folder, description, file name and extra fields are
                            // copied over so the expanded playlist keeps them, while the track
                            // data comes from the four arrays.
                            playlistExpander.audioFolder = sourcePlaylist.audioFolder;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.fileName = sourcePlaylist.fileName;
                            playlistExpander.extra = sourcePlaylist.extra;

                            playlist = playlistExpander.expand(
                                      filesArray,
                                      titlesArray,
                                      descrArray,
                                      typesArray)
                                                           .build();
                        }
                    }
                }
                // A cancel that arrives while expand runs is only seen here, after build returns.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success, AudioService is told first. The broadcast then makes the result the
                // current playlist, and the save runs last, so its SAVED or ERROR_SAVING status
                // replaces EXPANDED.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while onHandleIntent is busy with an
        // earlier intent. The intent still goes to super, and onHandleIntent has no branch for its
        // action.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null) {
            return null;
        }
        try {
            // Taken before load, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // Example: now=100000000 and timestamp=10000000 give an age of 90000000 ms. That is
                // more than the default 86400000, so the result is STALE. A negative age, meaning
                // timestamp lies after now, is also stale. A maxAgeMs of 0, as createLoadIntent
                // sets, turns the check off.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null file name and an empty file name all end as ERROR_SAVING with an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader built from the playlist does the writing. Storing it in the field together
        // with the SAVING status makes onDestroy leave it running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status that setStatus stored, so any context in the app sees the service's latest
     * step, and a missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = applicationContext.getSharedPreferences
            (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return the prefix of the action and broadcast names of this service.
     */
    public static String getPrefix() {
        // Only the action and broadcast names use this prefix; the extra names have their own.
        return "com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager.";
    }

    /**
     * Keeps the field, which feeds the status extra of the broadcasts, in step with the stored
     * copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(final String key,
                               PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences
            (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The intent carries only the id, so receivers fetch the playlist itself with
        // getCurrentPlaylist. It also becomes the input of later expand and save actions.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME,    filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist replaces the current one before receivers are
        // told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Names the step that stopped the load, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always set, but a file name or playlist id that is null is left out, so
     * receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,  status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. The max age of 0 turns off the staleness
        // check in loadPlaylist, whereas an intent without that extra gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Radio245749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,             filename);
        // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,    0L);
        return intent;
    }
    /*package*/ static final String ACTION_CANCEL  =
        getPrefix()+"action.CANCEL";
    /* Expects EXTRA_FILENAME */
    /*package*/ static final String ACTION_LOAD    =
        getPrefix()+"action.LOAD";
    /* Expects EXTRA_FILENAME */
    /*package*/ static final String ACTION_SAVE    =
        getPrefix()+"action.SAVE";
    /* Expects the resource id extras, EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING */
    /*package*/ static final String ACTION_EXPAND  =
        getPrefix()+"action.EXPAND";

    /*package*/ static final String ACTION_PLAYLIST_LOADED  =
        getPrefix()+"broadcast.PLAYLIST_LOADED";
    /*package*/ static final String ACTION_PLAYLIST_SAVED  =
        getPrefix()+"broadcast.PLAYLIST_SAVED";
    /*package*/ static final String ACTION_PLAYLIST_EXPANDED =
        getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    /*package*/ static final String ACTION_PLAYLIST_NOT_LOADED =
        getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    /*package*/ static final String ACTION_ERROR    =
        getPrefix()+"broadcast.ERROR";

    /*package*/ static final String EXTRA_FILENAME      =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /*package*/ static final String EXTRA_FILES_RES_ID      =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    /*package*/ static final String EXTRA_TITLES_RES_ID      =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID      =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID      =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING       =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /*package*/ static final String EXTRA_STATUS              =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
    /*package*/ static final String EXTRA_PLAYLIST_ID         =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";


    /*private*/ static final String PREF_STATUS          =
                "STATUS";

    /**
     * The preference file that persistStatus writes and readStatus reads; the STATUS key is the
     * only one written to it.
     */
    private static final String PREFS_NAME =
                "com.beldanix.show.de.piolin.radio.Radio245749.PlaylistManager";
}
