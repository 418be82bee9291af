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
 * Loads, expands and saves the current playlist in the background.
 */
public class Radio245724_PlaylistManager extends IntentService {
    /**
     * Base for action and broadcast names. Without its trailing dot it also names the preferences
     * file (…Radio245724.PlaylistManager). Extras use EXTRA_PREFIX, which differs, so the two must
     * not be mixed.
     */
    private static final String PREFIX = 
        "com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.";
    // prefix of the intent extras
    private static final String EXTRA_PREFIX =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.";

    /**
     * Static, so it is shared with other components in the process and outlives the service, which
     * stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    // object that manages loading the current playlist
    private volatile Playlist.PlaylistLoader loader;
    // object that expands the current playlist
    private volatile Playlist.PlaylistExpander expander;
    // current status of the operation.  this is also stored in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // true once a cancel request has been received
    private volatile boolean cancelled;
    // broadcasts status updates locally
    private LocalBroadcastManager broadcastManager;
    /**
     * Creates the playlist manager
     */
    public Radio245724_PlaylistManager() {
        // IntentService gives this name to the worker thread that runs onHandleIntent.
        super("Radio245724_PlaylistManager");
    }
    /**
     * Builds an intent to start a background playlist load operation.
     * @param context parent context
     * @param filename name of local file to load
     * @return intent
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, context,
            Radio245724_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A value of 0 disables the age check in loadPlaylist. An intent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk, if possible.  See if the modification age of the
     * playlist isn't too old.
     * @param filename filename
     * @param maxAgeMillisecs max modification age in milliseconds
     * @return playlist or null on failure.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Returns null unless the file was read. If open is cancelled, the status stays as the
        // caller set it; if it fails without an exception, the status becomes ERROR_LOADING.
        Playlist playlist = null;
        // Kept in the field before opening, so onStartCommand can mark it cancelled mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max of 0 or less accepts any age. Otherwise the age must lie in [0, max],
                    // and a future modification time counts as STALE. Example: max 86,400,000 with
                    // age 90,000,000 gives STALE and a null return.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so its catch must stay first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the last saved status of this playlist manager.
     * @param context context
     * @return playlist manager status
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        // Reads what saveStatus wrote, so the file name and the "STATUS" key must match it.
        // Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFIX.substring(0,
            PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String prefStatus = pref.getString("STATUS", status.name());
                status = PlaylistStatus.valueOf(prefStatus);
            }
        }
        return status;
    }

    /**
     * Gets the prefix used
     * @return prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }
    /**
     * Sets the current playlist that is available to all app components
     * @param thePlaylist replacement playlist
     */
    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }
    /**
     * Saves a playlist using its filename
     * @param playlist playlist
     * @param filename playlist file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename reports ERROR_SAVING without writing anything.
        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so a CANCEL request can reach the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current status.  In addition to storing in memory, it is saved
     * in shared preferences so it is available to everyone.
     *
     * @param status status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, then preferences. broadcastError reads the field, and other
        // components read preferences through loadStatus, so each setStatus must come before its
        // broadcastError.
        this.status = status;
        saveStatus("STATUS", status);
    }
    /**
     * Broadcasts that a playlist was saved.
     *
     * @param filename filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        // Add additional optional arguments
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Records some little bit of status to be retrieved later
     * @param key key to record
     * @param status status to record
     */
    private void saveStatus(final String key, PlaylistStatus status) {
        // Store values between instances here
        SharedPreferences pref = getSharedPreferences(PREFIX.substring(0,
            PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a later loadStatus already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error based on current status
     * @param filename filename if a saving or loading error
     * @param id playlist id if an expanding related intent
     */
    private void broadcastError(String filename, String id) {
        // The status extra comes from the field, so callers set the status first. The filename and
        // id extras are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        // Add additional optional arguments
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns the current playlist.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns TRUE if the playlist is being expanded.
     *
     * @param context parend context
     * @return TRUE if the playlist is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns TRUE if the playlist is loading from local file or expanding
     *
     * @param context parent context
     * @return true if the playlist is loading from local file or expanding
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        // EXPANDING counts here and in isSaving, so both return true during an expand. These
        // checks read preferences, not a service instance.
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns TRUE if the playlist is saving to local file or expanding
     *
     * @param context parent context
     * @return true if the playlist is saving to local file or expanding
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }
    /**
     * Called when the service is first crated
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because the broadcast helpers use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * called when the service is being exited.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a write in progress is not cut
        // off.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only a running or pending expander is cancelled.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Handles an intent to load a file.
     * @param intent intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action)) {
                // Stored before any check, so isLoading reports the load at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The default 1000*60*60*24 = 86,400,000 ms (one day) applies only when the extra
                // is absent; buildLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX +
                    "extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel, whether by flag, loader or expander, wins over a successful
                    // read. The playlist is dropped and CANCELLED_LOADING replaces the status
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                // Task reporting succeeded. We can broadcast a message loaded.
                                localIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                                // Add additional optional arguments
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the PLAYLIST_LOADED intent is passed on, so
                                // getCurrentPlaylist already returns it by then.
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Used for STALE, NOT_FOUND and ERROR_LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            // Add additional optional arguments
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist, not one named in the intent. With none loaded, the
                // status ends as ERROR_EXPANDING and no id is sent.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String id = playlist.id;
                    int titlesResId = 0;
                    int descrResId = 0;
                    int filesResId = 0;
                    int typesResId = 0;
                    boolean saveAfterExpanding = false;
                    String filename = null;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    filesResId= intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descrResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // expand the playlist
                    if (cancelled) {
                        // Checked once before expanding; a cancel during expand is caught by
                        // expander.isCancelled below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand, so onStartCommand and onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descr = res.getStringArray(descrResId);
                                final String[] types = res.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.updated = playlist.updated;
                                expandedPlaylist = expander.expand(files, titles, descr, types).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand is reported
                    // as cancelled even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            // Task reporting succeeded. We can broadcast a message expanded.
                            localIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            // Add additional optional arguments
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the PLAYLIST_EXPANDED intent is passed on.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Runs after EXPANDED is stored and the new playlist is current.
                        // savePlaylist then moves the status to SAVING, and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PREFIX + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
                // see cancel stuff in on start command
            }
        }
    }
    /**
     * Called when the service is started.
     * @param intent intent
     * @param flags flags
     * @param startId internal index
     * @return exit status
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, while onHandleIntent handles one intent at a time on the worker
        // thread. Handled only there, a CANCEL would wait behind the job it should stop, so it
        // acts here; the fields it touches are volatile for that reason.
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // still active.
                stopSelf();
            }
        }
        // IntentService still queues every intent here, CANCEL included, but onHandleIntent does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
