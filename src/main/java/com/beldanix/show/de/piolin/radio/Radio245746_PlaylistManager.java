/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. A load reads a named file through
 * the loader and checks its age. If the file is accepted, it becomes the static shared playlist
 * and AudioService is notified. An expand builds a new playlist from the shared one plus four
 * string-array resources and can then save it, while a save writes the shared playlist to a file.
 * Every phase change goes through setStatus, which persists it so the static status queries work
 * from other components, and cancel intents are caught in onStartCommand before queueing.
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

public class Radio245746_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by main-thread callbacks, hence volatile; broadcasts
     * copy its name as the reason for a result.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced by each one; onStartCommand and onDestroy set
     * its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Stays set after an expansion ends, so a later load's cancel check still sees whether that
     * expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset here, so every later load or expand handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Radio245746_PlaylistManager(){
        super("Radio245746_PlaylistManager");
    }


    /**
     * Max age 0 switches off the staleness test in loadPlaylist, so the file is accepted whatever
     * its timestamp; the one-day default applies only to intents without this extra.
     */
    static Intent createLoadIntent(final Context context,
    							   final String fileName){
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        								 Radio245746_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only for a load that neither failed nor was cancelled and is fresh
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged
     * after a cancel. The field is assigned first so a cancel arriving mid-load reaches this
     * loader.
     */
    private Playlist loadPlaylist(final String fileName,
    							 final long maxAgeMilliSecs){
        playlistFile = new Playlist.PlaylistLoader();

        Playlist result = null;

        if(playlistFile != null){
            try{
                // Taken before reading, so time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);

                // A cancelled or corrupt file leaves the result null; failure sets ERROR_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()){
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms ago gives age
                    // 90,000,000, which is too old, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    final long ageMilliSecs =
                        now - playlistFile.timestamp;

                    if(maxAgeMilliSecs > 0L &&
                    		(ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)){
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        // AudioService is told before the caller broadcasts or replaces the shared
                        // playlist.
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }else if(playlistFile.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch(FileNotFoundException fnfe){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Reads the persisted value, so it reflects the last setStatus even when the service is not
     * running; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(MANAGER_PREF,
					                             Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(STATUS)){
            final String statusName = prefs.getString(STATUS,
            							PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Shared prefix of the action and broadcast names below; receivers must filter on the full
     * strings.
     */
    public static String getActionPrefix(){
        return "com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.";
    }

    /**
     * Name of the private preference file that holds the STATUS key.
     */
    private static final String MANAGER_PREF =
        "com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager";

    private static final String ACTION_SAVE_PLAYLIST =
        getActionPrefix() + "action.SAVE";

    private static final String ACTION_LOAD_PLAYLIST =
        getActionPrefix() + "action.LOAD";

    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    private static final String EXTRA_FILENAME =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

    /**
     * Missing means one day; zero or a negative value disables the age test.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ignored when the file name is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four ids are read only by ACTION_EXPAND and default to 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long A_DAY_MILLISECS =  1000L * 60L * 60L * 24L;
    /**
     * Static, so it outlives a service instance; load and expand replace it, expand and save read
     * it, and other classes reach it through the accessors.
     */
    private static Playlist sharedPlaylist;
    private static final String STATUS = "STATUS";


    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper){
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper){
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
        	   status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(final ContextWrapper contextWrapper){
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING ||
        	   status == PlaylistStatus.EXPANDING;
    }


    static void setSharedPlaylist(final Playlist list){
        Radio245746_PlaylistManager.sharedPlaylist = list;
    }


    @Override
    public void onCreate(){
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * The loader is left alone while SAVING because it is then the save loader, so only a load
     * still running or pending is cancelled.
     */
    @Override
    public void onDestroy(){
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
        		(playlistFile.isRunning() ||
        		 playlistFile.isPending())){
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() ||
        		expander.isRunning())){
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; an unknown or
     * null action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent){
        if(intent != null){
            final String action = intent.getAction();

            if(ACTION_LOAD_PLAYLIST.equals(action)){
                // Persisted before validation, so isLoading is true for the whole attempt.
                setStatus(PlaylistStatus.LOADING);

                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    					A_DAY_MILLISECS);

                // An empty name ends as ERROR_LOADING with an error broadcast that has no file
                // name.
                if(fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                // Checked after loading, so even a finished load is reported as CANCELLED_LOADING
                // and the shared playlist is not replaced.
                if(cancelled ||
                   (playlistFile != null && playlistFile.isCancelled()) ||
                   (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // Receivers get the status loadPlaylist left behind, for example STALE or
                // NOT_FOUND.
                if(playlist == null){
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }else{
                    if(playlist != null){
	                    final Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // Set before sending, so receivers calling getSharedPlaylist see the new
	                    // list.
	                    sharedPlaylist = playlist;

	                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                    broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy keeps expansion on one list even if setSharedPlaylist runs meanwhile.
                final Playlist sPlaylist = sharedPlaylist;

                if(sPlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Kept for the error broadcast when expansion yields nothing.
                final String sharedPlaylistId = sPlaylist.id;
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(fileName) && intent.getBooleanExtra(
                    		EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel before any work ends at once with CANCELLED_EXPANDING.
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sPlaylist.id);

                    return;
                }else{
                    if(sPlaylist != null){
                        final Resources resources = getResources();

                        if(resources != null){
                            // Stored in the field before expand runs so onStartCommand can cancel
                            // it mid-way.
                            expander = new Playlist.PlaylistExpander(
                                    sPlaylist.id, sPlaylist.name);

                            if(expander != null){
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, since the expander
                                // is built only from its id and name.
                                expander.description = sPlaylist.description;
                                expander.category = sPlaylist.category;
                                expander.author = sPlaylist.author;
                                expander.language = sPlaylist.language;
                                playlist =
                                    expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation wins even if a playlist was built, and the shared playlist is then
                // kept.
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sPlaylist.id);
                }else if(playlist != null){
                    // EXPANDED is set first; a following save moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null){
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        sharedPlaylist = playlist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding){
                        savePlaylist(playlist, fileName);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sharedPlaylistId);
                }
            }else if(ACTION_SAVE_PLAYLIST.equals(action)){
                // The intent supplies only the file name; the content is whatever shared playlist
                // is current.
                setStatus(PlaylistStatus.SAVING);

                final Playlist sPlaylist = sharedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sPlaylist, fileName);
            }else if(ACTION_CANCEL.equals(action)){
                // handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel acts at once
     * instead of waiting behind the running intent. The intent is still queued and does nothing in
     * onHandleIntent, and stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent,
    						  final int flags,
    						  final int startId){
        if(intent != null){
            final String actionName = intent.getAction();

            if(ACTION_CANCEL.equals(actionName)){
                cancelled = true;

                if(playlistFile != null){
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null){
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A null list or a null or empty name ends with ERROR_SAVING. Otherwise a loader wrapping the
     * list writes it, ending with SAVED and a saved broadcast, or with ERROR_SAVING after an
     * IOException.
     */
    private void savePlaylist(final Playlist list, final String fileName){
        if(list == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onDestroy and cancel now see the save loader; status SAVING keeps
        // onDestroy from touching it.
        playlistFile = new Playlist.PlaylistLoader(list);

        if(playlistFile == null){
            return;
        }

        try{
            playlistFile.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }catch(IOException ioe){
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    private void broadcastPlaylistSaved(final String fileName){
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries the current status name as the reason, and adds the file name and playlist id only
     * when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId){
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null){
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if(playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistStatus status){
        final SharedPreferences prefs =
            getSharedPreferences(MANAGER_PREF, Context.MODE_PRIVATE);

        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();

            if(editor != null){
                editor.putString(key, status.name());

                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }


    /**
     * The only place status changes, which keeps the field and the stored value in step.
     */
    private void setStatus(final PlaylistStatus newStatus){
        status = newStatus;
        saveStatus(STATUS, status);
    }
}
