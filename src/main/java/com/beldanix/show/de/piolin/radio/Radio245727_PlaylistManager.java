/*
 * Runs playlist load, expand and save requests as an IntentService: onHandleIntent takes queued
 * intents one at a time on a worker thread and dispatches by action, while onStartCommand catches
 * ACTION_CANCEL on the main thread so it can flag a loader or expander that is still running. Each
 * step records a PlaylistStatus both in a volatile field and in a private SharedPreferences file,
 * and the static readStatus helpers let other components query it without binding to the service.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * successful load or expand replaces the static loadedPlaylist, which a later expand uses as its
 * source and a save writes out, so an expand needs an earlier load (or setLoadedPlaylist) in the
 * same process.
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

public class Radio245727_PlaylistManager extends IntentService {

    /**
     * Local broadcast sender, set in onCreate; every result and error broadcast goes through it,
     * so they are delivered only within this app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the status, kept in step with the stored value by setStatus; volatile
     * because onDestroy reads it on the main thread while the handlers write it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save, replaced on each call; cancel and onDestroy reach it
     * from the main thread and mark it CANCELLED through its state field.
     */
    private volatile Playlist.PlaylistLoader fileHandler;

    /**
     * Expander from the latest expand request; it stays set after that expand ends, so
     * handleActionLoad's cancellation check also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the last loaded or expanded playlist outlives this service instance;
     * handleActionExpand reads it as its source and handleActionSave writes it out.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared, so after a cancel every later
     * load or expand in the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio245727_PlaylistManager() {
        super("Radio245727_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.";
    }

    public static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions; each one is sent with CATEGORY_DEFAULT through the local
     * broadcaster.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which the status enum name is stored in the private preferences file that
     * putStatus and readStatus share.
     */
    private static final String STATUS = "STATUS";

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * Builds an explicit ACTION_LOAD intent with no data URI. It always puts a maximum age of 0,
     * which loadPlaylist treats as no age limit, so the one-day default in onHandleIntent applies
     * only to intents that lack the extra.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(Radio245727_PlaylistManager.ACTION_LOAD
                ,null
                ,packageContext
                ,Radio245727_PlaylistManager.class
        );

        intent.putExtra(Radio245727_PlaylistManager.EXTRA_FILENAME, filename);
        long maxAge = 0;
        intent.putExtra(Radio245727_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the service can check
     * progress; when nothing has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager"
                , Context.MODE_PRIVATE
                );

        if ((sharedPreferences != null) && (sharedPreferences.contains(Radio245727_PlaylistManager.STATUS))) {
            String strStatus = sharedPreferences.getString(Radio245727_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; putStatus only ever stores name() values.
            result = PlaylistStatus.valueOf(strStatus);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = Radio245727_PlaylistManager.readStatus(packageContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = Radio245727_PlaylistManager.readStatus(packageContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper packageContext) {
        PlaylistStatus status = Radio245727_PlaylistManager.readStatus(packageContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Opens the saved playlist file and, if it is young enough, converts it and passes it to
     * AudioService. It returns null for a stale, missing, failed or cancelled file and leaves the
     * reason in status for handleActionLoad to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before load, so the age is measured from the start of the request and not
                // from when reading finished.
                long ticks = System.currentTimeMillis();
                fileHandler.load(this, filename);

                // If the open was cancelled, no status is set here, so the status stays LOADING
                // and null is returned. A failed open sets ERROR_LOADING.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000 and a file timestamp 3600000 ms
                    // before ticks, age is 3600000 and the playlist is accepted; at 90000000 ms
                    // old, or with a timestamp later than ticks (negative age), the status is
                    // STALE.
                    long age = ticks - fileHandler.timestamp;
                    // A non-positive maximum age accepts the saved playlist whatever its age
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {

                        result = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so listeners
                // can tell a missing file from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success; a null playlist, a
     * null or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            // SAVING is set before the write so that onDestroy leaves this loader running instead
            // of marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            {
                fileHandler = new Playlist.PlaylistLoader(playlist);
                if (fileHandler == null) return;
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance; every broadcast method relies on it being non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander that onHandleIntent is still running; the cancel intent is still passed on, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio245727_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels any loader or expander that is still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //if not saving, interrupt!
        if ((status != PlaylistStatus.SAVING) && (fileHandler != null)) {
            if (fileHandler.isRunning() || fileHandler.isPending()) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap; a
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio245727_PlaylistManager.ACTION_LOAD.equals(action)) {
                // A missing EXTRA_MAX_AGE_MILLISECS defaults to 86400000 ms, one day.
                handleActionLoad(
                    intent.getStringExtra(Radio245727_PlaylistManager.EXTRA_FILENAME)
                    ,intent.getLongExtra(Radio245727_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L)
                );
            } else if (Radio245727_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Missing resource-id extras default to 0 and a missing save flag defaults to
                // false.
                handleActionExpand(
                    intent.getIntExtra(
                        Radio245727_PlaylistManager.EXTRA_FILES_RESOURCE_ID
                        , 0
                    )
                    , intent.getIntExtra(
                        Radio245727_PlaylistManager.EXTRA_TITLES_RESOURCE_ID
                        , 0
                    )
                    , intent.getIntExtra(
                        Radio245727_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID
                        , 0
                    )
                    , intent.getIntExtra(
                        Radio245727_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID
                        , 0
                    )
                    , intent.getBooleanExtra(
                        Radio245727_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING
                        , false
                    )
                    , intent.getStringExtra(Radio245727_PlaylistManager.EXTRA_FILENAME)
                );
            } else if (Radio245727_PlaylistManager.ACTION_SAVE.equals(action)) {
                handleActionSave(intent.getStringExtra(Radio245727_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio245727_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value match; callers set
     * the status before broadcasting because broadcastError copies it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(Radio245727_PlaylistManager.STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager"
                ,Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after it sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so the caller must call setStatus first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio245727_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio245727_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The filename is always included, since savePlaylist reaches this only after checking
        // that it is non-empty.
        broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void handleActionLoad(String filename, long maxAgeMillisecs) {
        // LOADING is stored first, so isLoadingOrExpanding is true for the whole request, even
        // when the filename check fails right after.
        setStatus(PlaylistStatus.LOADING);
        if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation wins over any result: even when loadPlaylist returned a playlist, the
        // status becomes CANCELLED_LOADING and an error is sent instead of PLAYLIST_LOADED.
        if (cancelled
                || (fileHandler != null && fileHandler.isCancelled())
                || (expander != null && expander.isCancelled())
           ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else {
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio245727_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio245727_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored only after a successful, uncancelled load, so that handleActionExpand
                    // and handleActionSave work on this playlist.
                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Builds a new playlist from loadedPlaylist plus four parallel string-array resources,
     * announces it and optionally saves it; with no loaded playlist it fails at once with
     * ERROR_EXPANDING and no playlist id.
     */
    private void handleActionExpand(
            int mediaResourceId
            ,int titleResourceId
            ,int descriptionResourceId
            ,int trackTypeResourceId
            ,boolean saveAfterExpand
            ,String filename) {

        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;

        {
            Playlist source = Radio245727_PlaylistManager.getLoadedPlaylist();
            if (source != null) {
                playlistId = source.id;
                // An empty filename turns saving off; a null filename keeps the flag, and
                // savePlaylist then fails with ERROR_SAVING.
                boolean saveAfter = !("".equals(filename))? saveAfterExpand : false;
                Playlist target = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            // Each id must name a string-array resource; Resources.getStringArray
                            // throws Resources.NotFoundException for an unknown id such as the
                            // default 0.
                            String[] mediaList = resources.getStringArray(mediaResourceId);
                            String[] titleList = resources.getStringArray(titleResourceId);
                            String[] descList = resources.getStringArray(descriptionResourceId);
                            String[] typeList = resources.getStringArray(trackTypeResourceId);
                            // Copies the source's mode, options, flags and extras so the target
                            // keeps them; id and name come from the constructor.
                            expander.mode = source.mode;
                            expander.options = source.options;
                            expander.flags = source.flags;
                            expander.extras = source.extras;
                            target = expander.expand(mediaList, titleList, descList, typeList).build();
                        }
                    }
                }
                // Cancellation is checked before target, so a target that was already built is
                // dropped and CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (target != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the target playlist. loadedPlaylist is replaced
                    // by the target before the broadcast.
                    AudioService.onPlaylistExpanded(target);
                    if (target != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio245727_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = target;

                        broadcastIntent.putExtra(Radio245727_PlaylistManager.EXTRA_PLAYLIST_ID, target.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfter) {
                        savePlaylist(target, filename);
                    }
                } else {
                    // Reached when resources were unavailable or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
    }

    /**
     * Saves whatever loadedPlaylist holds; with nothing loaded, savePlaylist reports ERROR_SAVING.
     */
    private void handleActionSave(String filename) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, filename);
    }

}
