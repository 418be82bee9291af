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
public class Radio245714_PlaylistManager extends IntentService {

    /**
     * Broadcast actions use ACTION_PREFIX and extras use EXTRA_PREFIX; receivers must match these
     * exact strings, so any rename changes every listener's filter.
     */
    private static final String ACTION_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245714.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";
    /**
     * readStatus and saveStatus must use the same file name and key, or other components will
     * always read UNKNOWN.
     */
    private static final String PREFS_NAME = "com.beldanix.show.de.piolin.radio.Radio245714.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Default maximum playlist age when loading: one day. */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * These fields are written on the IntentService worker thread and read from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static so the current playlist outlives this service instance; it is set only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Radio245714_PlaylistManager() {
        super("Radio245714_PlaylistManager");
    }

    /**
     * Creates an intent that will load the playlist from the given file,
     * accepting it whatever its age.
     *
     * @param context  the context of the calling activity.
     * @param filename the name of the file to load the playlist from.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio245714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check; onHandleIntent falls back to one day only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename        the name of the file to load the playlist from.
     * @param maxAgeMillisecs if positive, a playlist older than this (or with a
     *                        timestamp in the future) is considered stale and not returned.
     * @return the loaded {@link Playlist} or null if no playlist could be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age. With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the limit
                // and the result is STALE and null. A future timestamp gives a negative age and is
                // also stale.
                long now = System.currentTimeMillis();
                // Throws FileNotFoundException or IOException
                loader.load(this, filename);
                // A cancelled or failed loader returns null; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is stored in {@link SharedPreferences}, so it can be read
     * via this method without having to bind to the service.
     *
     * @return the stored playlist status, or {@link PlaylistStatus#UNKNOWN}
     * if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so renaming a PlaylistStatus constant breaks previously stored values.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Save the playlist status to shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance and its broadcasts; the stored copy serves other
        // components through readStatus.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Expands the given playlist with the tracks listed in the given string
     * array resources.
     *
     * @return the expanded playlist, or null if it could not be expanded.
     */
    private Playlist expandPlaylist(Playlist current, int expandResFilesId, int expandResTitlesId,
                                    int expandResDescriptionsId, int expandResTrackTypesId) {
        Playlist playlist = null;
        if (current != null) {
            // The four ids must name string arrays; getStringArray throws
            // Resources.NotFoundException for an unknown id such as the default 0.
            Resources resources = getResources();
            if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(expandResFilesId);
                    String[] titles = resources.getStringArray(expandResTitlesId);
                    String[] descriptions = resources.getStringArray(expandResDescriptionsId);
                    String[] trackTypes = resources.getStringArray(expandResTrackTypesId);
                    // The expander is built only from id and name, so the remaining metadata is
                    // copied across explicitly.
                    expander.title = current.title;
                    expander.description = current.description;
                    expander.author = current.author;
                    expander.version = current.version;
                    playlist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing so that onDestroy does not cancel the loader while it is used for
            // saving.
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to the given file
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns early so the error status and broadcast below run only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast the fact that the playlist has just been loaded.
     *
     * @param filename   the name of the file the playlist was loaded from.
     * @param playlistId the id of the loaded playlist.
     */
    private void broadcastLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast the fact that the playlist has just been expanded.
     *
     * @param playlistId the id of the expanded playlist.
     */
    private void broadcastExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast the fact that the playlist has just been saved.
     *
     * @param filename the name of the file the playlist was saved in.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast the current status after a failed or cancelled operation,
     * providing, if available, a file name and/or the playlist id.
     *
     * @param filename   the name of the file involved, or null.
     * @param playlistId the id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and playlist id extras are present only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String keyName, PlaylistStatus keyValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, keyValue.name());
                // commit writes synchronously, so a status read right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * When this service is created, it obtains the {@link LocalBroadcastManager}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread when the intent arrives, while onHandleIntent may still be busy
     * with an earlier intent, so cancellation can reach a running load or expand. The cancel
     * intent is still queued through super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, this stays true for the rest of this service instance.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service altogether
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When this service is destroyed, loading (unless saving) and expanding
     * of the playlist will be aborted.
     */
    @Override
    public void onDestroy() {
        // A save reuses the loader field, so it is left running while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long timestampMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // Attempt to load the playlist
                Playlist loaded;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, timestampMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        broadcastNotLoaded(filename);
                    } else {
                        setCurrentPlaylist(loaded);
                        broadcastLoaded(filename, loaded.id);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured before expanding so error broadcasts name the playlist as
                    // it was.
                    final String playlistId = current.id;
                    final int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An explicitly empty filename disables saving after expansion, whatever the
                    // flag says.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Attempt to expand the playlist
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        playlist = expandPlaylist(current, filesId, titlesId,
                                descriptionsId, trackTypesId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            broadcastExpanded(playlist.id);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded, which may be null and then
                // ends in ERROR_SAVING.
                Playlist playlist = Radio245714_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the stored status says the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status, which keeps the last value written until the next
        // setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says the playlist is either being
     * loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says the playlist is either being
     * saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
