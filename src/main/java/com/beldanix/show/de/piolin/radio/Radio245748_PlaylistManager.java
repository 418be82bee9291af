/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A LOAD reads a named file, rejects
 * it when it is older than the allowed age, and stores the result in the static currentPlaylist.
 * EXPAND and SAVE then work on that shared playlist, so a LOAD must succeed first or they end in
 * an error status. Every stage goes through setStatus, which also persists the status to
 * SharedPreferences so the static is*() helpers can query it from other components. CANCEL is
 * handled on the main thread by flagging the running loader or expander.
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

public class Radio245748_PlaylistManager extends IntentService {
    
    private static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions; NOT_LOADED and ERROR also carry EXTRA_STATUS so a receiver can tell which
     * stage failed and why.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";    
    private static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    private static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent and loadPlaylist write them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the loaded playlist outlives this service instance and stays visible to later
     * EXPAND and SAVE requests and to getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Radio245748_PlaylistManager() {
        super("Radio245748_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value stays as it was until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request; a max age of 0 turns off the staleness test in loadPlaylist, so a
     * stored copy is accepted whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio245748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The ACTION_ and BROADCAST_ names all begin with this prefix.
     */
    public static String getPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, before it is queued, which is how
        // CANCEL reaches a load or expansion already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }                
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            long maxAgeMillisecs;

            String filename;
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            boolean saveAfterExpanding;
            Intent broadcastIntent;
            Playlist playlist;
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the allowed age defaults to 86400000 ms, one day;
                // newLoadIntent passes 0 to skip the test.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // no filename passed as parameter, quit now
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                // when the read was cancelled, and returns null in every case but FRESH.
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, because a CANCEL that arrives mid-read only sets
                // flags and cannot interrupt this thread.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // process has been cancelled by external signal
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                // currentPlaylist changes only on a fresh load, and the status stays FRESH.
                if (playlist != null) {
                    if (playlist != null) {
                        // send broadcast
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // send broadcast
                    broadcastIntent = new Intent();
                    // Receivers can use the status name to tell STALE from NOT_FOUND,
                    // ERROR_LOADING or a cancelled read still marked LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful LOAD or
                // setCurrentPlaylist; without one it fails at once.
                playlist = currentPlaylist;
                if (playlist == null) {
                    // playlist should have been loaded by the time this action is called
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlist.id;
                
                // A missing resource id extra leaves 0, and getStringArray(0) then throws
                // Resources.NotFoundException out of onHandleIntent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);                
                // Saving after expansion needs a filename other than the empty string and
                // SAVE_AFTER_EXPANDING set to true.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any work, so a CANCEL received while this intent waited in the
                // queue skips the expansion entirely.
                if (cancelled) {
                    // expansion has been cancelled by external signal
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // playlists have been previously loaded so expanding can start now
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] playlistFiles = res.getStringArray(filesResId);
                            String[] playlistTitles = res.getStringArray(titlesResId);
                            String[] playlistTrackDescriptions = res.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artworkUrl = playlist.artworkUrl;
                            playlist = expander.expand(playlistFiles, playlistTitles, playlistTrackDescriptions, playlistTrackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                
                // Tested before the result is used, so a cancelled expansion never replaces
                // currentPlaylist or reaches AudioService.
                if (expander != null && expander.isCancelled()) {
                    // process has been cancelled by external signal
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast goes out
                    // and before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                        // send broadcast
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs on this same worker thread, and its status replaces EXPANDED,
                    // ending at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in
                // ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }        
    }
    
    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the loader doing the write, so it is not marked
        // cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }            
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }            
        
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long curtime, playlistage;

            try {
                // curtime is sampled before the read, so time spent reading does not add to the
                // measured age.
                curtime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // problem retrieving the items
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // get timestamp, and check if it has expired
                    playlistage = curtime - loader.timestamp;
                    // Example: curtime 100000000 and timestamp 20000000 give an age of 80000000,
                    // within a maxAge of 86400000, so the playlist is FRESH. A timestamp later
                    // than curtime gives a negative age and counts as STALE, and a maxAge of 0
                    // accepts any age.
                    if (maxAge > 0 && (playlistage < 0 || playlistage > maxAge)) {
                        // expired
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so a STALE file yields no playlist.
                        return playlist;
                    } else {                        
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the fresh playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Lets other code set the shared playlist that EXPAND and SAVE operate on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast that carries the filename.
        if (playlist != null && filename != null && (!"".equals(filename))) {
            // if we got a playlist to save, proceed
            setStatus(PlaylistStatus.SAVING);
            // to save a playlist, we need a loader
            loader = new Playlist.PlaylistLoader(playlist);
            // loader now holds this save loader in place of the last load's loader, and onDestroy
            // sees that one.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send broadcast
                    sendSavedBroadcast(filename);
                    // just leave
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } 
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    private void sendSavedBroadcast(String filename) {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which stage failed; the filename and playlist id
        // are added only when they are known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus st) {
        // Every status change is written through to SharedPreferences, so it outlives this
        // instance and readStatus can see it.
        status = st;
        saveStatus("STATUS", st);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and "STATUS" key as saveStatus; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        SharedPreferences sp = context.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            st = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        
        SharedPreferences sp = getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager", Context.MODE_PRIVATE);            
        if (sp != null && (editor = sp.edit()) != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the calling thread, so the new status is stored
            // before the next step runs.
            editor.commit();
        }        
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they show the last value written by any
        // instance, including one destroyed mid-task.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
}
