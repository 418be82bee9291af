/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static playlist shared with other classes through getLoadedPlaylist and
 * setLoadedPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can check
 * progress without a service instance. Outcomes go out as local broadcasts carrying the filename,
 * the playlist id or the status name. EXPAND and SAVE work on whatever playlist LOAD or
 * setLoadedPlaylist left, so one of those must come first. CANCEL is acted on in onStartCommand,
 * as soon as it is delivered, by setting a flag and cancelling the current loader and expander.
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

public class Radio245740_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; it is replaced by a successful load or expand
     * and read by EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Matches the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to tell receivers why.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Holds whichever loader is current, for loading or for saving, so onStartCommand and
     * onDestroy can reach it from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD and EXPAND read it to report a cancelled
     * outcome.
     */
    private volatile boolean cancelled;

    public Radio245740_PlaylistManager() {
        super("Radio245740_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist, so the file is used
     * however old it is; the 24-hour default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.LOAD", null,
                context, Radio245740_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, the loader is cancelled or finished, or reading fails.
     * The status is set to match, except in the cancelled case, where it is left as it
     * was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        // Starts as the current status so the exception paths always have a value; each catch
        // overwrites it.
        PlaylistStatus errorStatus = status;
        try {
            // Taken before load, so the age is measured from when the request started, not from
            // when reading finished.
            long referenceTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = referenceTime - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86,400,000 (24 hours) and a timestamp 90,000,000 ms
                // before referenceTime, age exceeds the limit and the result is STALE; a timestamp
                // after referenceTime gives a negative age and is also STALE. A maxAgeMillis of 0
                // or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Stale!
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before onHandleIntent checks the cancel flag and
                    // the expander, so it can receive a playlist that is then reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;

        } catch (FileNotFoundException e0) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e1) {
            e1.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only after an exception: a missing file gives NOT_FOUND and any other
        // IOException gives ERROR_LOADING.
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the stored status so callers outside the service can check progress, returning UNKNOWN
     * when nothing was stored; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String statusStr = sharedPrefs.getString("STATUS", null);
            if (statusStr != null) {
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Same text as the preferences file name used by readStatus and putStatus, followed by a dot.
     */
    public static String getPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        // SAVING is stored before the write so onDestroy leaves this loader alone and
        // isSavingOrExpanding reports true while it runs.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    /**
     * Updates the field first and then writes the same value with commit, which saves
     * synchronously, so readStatus in another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_SAVED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(mIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so setStatus must run first, as every caller does;
     * filename and playlist id are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(mIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast method can
        // rely on this being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // load
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // A loader that is saving is left alone so the file write is not cut short; only a
            // running or pending load is marked cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // expand
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true from the start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000l * 60 * 60 * 24); // 24 hours by default
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any cancel signal wins over the load result: even a loaded playlist is dropped,
            // loadedPlaylist keeps its old value, and only an error broadcast with
            // CANCELLED_LOADING goes out.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent mIntent = new Intent();
                    mIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending so a receiver calling getLoadedPlaylist sees the new
                    // playlist.
                    loadedPlaylist = playlist;
                    mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
                    mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(mIntent);
                }
            } else {
                // Notify failure to load
                Intent mIntent = new Intent();
                mIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can tell why nothing loaded.
                mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
                mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(mIntent);
            }
            return;
        }

        if ("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the shared playlist from an earlier LOAD or setLoadedPlaylist; without one
            // the request ends with ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            // Each id must name a string array resource; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, including the default 0.
            int filesId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename still reads the flag, and
            // savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false
                    : intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            // Only the CANCEL flag is checked before work starts; an expander cancelled while
            // expanding is caught after it returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        playlistExpander.name = playlist.name;
                        playlistExpander.showName = playlist.showName;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so an expander cancelled from
            // onStartCommand or onDestroy reports CANCELLED_EXPANDING even if it built a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (expandedPlaylist != null) {
                // EXPANDED is stored first; a following save moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent mIntent = new Intent();
                    mIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the shared one before the broadcast, so a
                    // later SAVE writes the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    mIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(mIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
            return;
        }

        if ("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and handles a null playlist or filename itself.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            return;
        }

        if ("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.beldanix.show.de.piolin.radio.Radio245740.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Runs when the intent is delivered, not when the queue reaches it, so the cancel
                // reaches work already running in onHandleIntent.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue; onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
