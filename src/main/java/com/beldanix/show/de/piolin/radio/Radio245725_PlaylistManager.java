/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time,
 * and keeps the current playlist in a static field that other classes read and replace. Each step
 * records a PlaylistStatus in the status field and in SharedPreferences, so readStatus and the is*
 * helpers can answer without a service instance. Results go out as local broadcasts. EXPAND and
 * SAVE work on whatever loadedPlaylist holds, so a LOAD or setLoadedPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks
 * after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio245725_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, EXPAND
     * and SAVE read it, and other classes reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and change it on the main thread while
     * onHandleIntent runs on the worker; each load and each save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Replaced on each EXPAND, so a CANCEL or onDestroy that arrives mid-expansion can reach the
     * running expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by CANCEL in onStartCommand; after that, LOAD and EXPAND requests handled by this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so onCreate must run before any
     * request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio245725_PlaylistManager() {
        super("Radio245725_PlaylistManager");
        // Only the in-memory field starts at UNKNOWN; the persisted value stays as it was until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.LOAD", null, ctx,
                Radio245725_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        //max_age = 0
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. If cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                // The time is taken before loading, so the age counts from the request and not
                // from the end of a slow parse.
                final long start = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = start - playlistStore.timestamp;
                    // For example, with maxAgeMillis 86400000 a file saved 90000000 ms before
                    // start is STALE. A timestamp later than start gives a negative age and is
                    // also STALE.
                    if(maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if(playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        // Without the preferences file or the STATUS key, the result stays UNKNOWN; a stored
        // string that names no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same file name and mode 0 (MODE_PRIVATE) that persistStatus writes to.
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS")) {
            final String code = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(code);
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio245725_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; a successful
     * save returns early, so only failures reach the error tail.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if(pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader that replaces playlistStore; the SAVING status
            // set just before keeps onDestroy from cancelling this loader mid-write.
            playlistStore = new Playlist.PlaylistLoader(pl);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus called from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager", 0);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status first, as each
     * call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the two checks below read the persisted status and not the instance field, so they
     * work while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action strings used here; the extra keys use a shorter prefix
     * without "Radio245725." and do not share it.
     */
    public static String getPackagePrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Stop loading playlist
        if(this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        //Stop expanding playlist
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Unknown actions and a null intent fall through with no status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day (86,400,000 ms); createLoadIntent
                // passes 0 to turn the check off.
                final long maxAgeMillis = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                //Load/parse a playlist
                final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any of three sources wins over the result: even a loaded
                // playlist is dropped, although loadPlaylist has already passed it to
                // AudioService.
                if(this.cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(pl != null) {
                    //Send PLAYLIST_LOADED
                    if(pl != null) {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // get the new playlist.
                        loadedPlaylist = pl;
                        bcIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
                        bcIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                } else {
                    // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent bcIntent = new Intent();
                    bcIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
                    bcIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            } else if("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs an earlier LOAD or setLoadedPlaylist; with nothing loaded, it ends
                // with ERROR_EXPANDING and a bare error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist pl = loadedPlaylist;
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                Playlist expandedPlaylist = null;
                // Each resource id falls back to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass all four ids.
                final int filesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before the expansion starts, so a CANCEL that came during an earlier
                // request stops this one right away.
                if(this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if(pl != null) {
                    final Resources res = getResources();
                    if(res != null) {
                        // Stored in the field, not a local variable, so onStartCommand and
                        // onDestroy can cancel this expansion while it runs.
                        this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if(expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // These four fields are copied over so the expanded playlist keeps the
                            // original's metadata, extras, options and settings.
                            expander.metadata = pl.metadata;
                            expander.extras = pl.extras;
                            expander.options = pl.options;
                            expander.settings = pl.settings;

                            // The four arrays are passed in the same order as their resource ids:
                            // files, titles, descriptions, track types.
                            expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // Checked again after expand returns; a cancel that arrived during expansion
                // throws away the result.
                if(this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    // EXPANDED is set and AudioService is told before loadedPlaylist is replaced
                    // and PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        final Intent bcIntent = new Intent();
                        bcIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the loaded playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        bcIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    // The status then moves on from EXPANDED to SAVING, and then to SAVED or
                    // ERROR_SAVING.
                    if(save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL
        // can act while an earlier request is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again whatever is still running;
                // super is still called, so the CANCEL intent is also queued and reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
