/*
 * Background service that loads a stored playlist, expands the current one from string-array
 * resources and saves it to a file, handling one request at a time on a worker thread. Results go
 * out as local broadcasts carrying the status name, the filename or the playlist id. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * poll readStatus and the is-helpers. EXPAND and SAVE work on the static current playlist, so a
 * successful LOAD or setCurrentPlaylist must come first.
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

public class Radio245722_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read or change them on the main thread to cancel work in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
     * expanding, and each then ends with a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String PREF_NAME = "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager";

    private static final String ACTION_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";
   	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance of the service and by callers of the static accessors. LOAD and
	 * EXPAND replace it on success, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
   	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Radio245722_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio245722_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf maps the stored name
     * back to the enum, and it throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
	    	if (sharedPreferences.contains(PREF_KEY_STATUS)) {
	    		playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return playlistStatus;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus playlistStatus = readStatus(wrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
    	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus playlistStatus = readStatus(wrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio245722_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// When the service stops, a load still running or pending is marked CANCELLED unless a
    	// save is under way, because savePlaylist reuses the loader field for its writer. A
    	// running or pending expansion is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	// CANCEL is handled here, on the main thread as the intent arrives, because
        	// onHandleIntent would reach it only after the current request finishes. It flags the
        	// service, cancels the active loader and expander, then stops the service.
        	if (ACTION_CANCEL.equals(intent.getAction())) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Cancellation wins over the load result: even a loaded playlist is dropped, and a
            	// CANCELLED_LOADING error is sent with the filename.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	} else {
            		if (playlist != null) {
            			if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
            	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	    	broadcastManager.sendBroadcast(broadcastIntent);
            			}
            		} else {
            			final Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    	broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// The id is copied out so the error broadcasts below can still name the playlist
				// after playlist has been replaced by the expansion result, which may be null.
				String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
                	// Absent resource ids default to 0, and expandPlaylist passes them to
                	// getStringArray unchecked, so the caller has to supply all four.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving afterwards needs both the flag and a filename other than the empty
                	// string.
                	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		playlist = null;
	            		return;
	            	} else {
	            		playlist = (playlist != null) ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
	            	}
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	} else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// Runs before currentPlaylist is replaced, and receives the expanded
	            		// playlist.
	            		AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);
	            		}
		            	// When saving follows, savePlaylist moves the status on to SAVING and then
		            	// to SAVED or ERROR_SAVING, and it sends its own broadcast after the
		            	// EXPANDED one.
		            	if (saveAfterExpanding) {
		            		savePlaylist(playlist, filename);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	                	return;
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                	return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes the static current playlist. If none is set or the filename is
            	// missing or empty, savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * Writes the playlist through a PlaylistLoader built around it, then reports SAVED with a
	 * saved broadcast. Null or empty arguments and an IOException both fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
	
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, so CANCEL also marks it cancelled, while onDestroy leaves
			// it alone when the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		    if (loader == null) {
		    	return;
		    }
		    try {
		        loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        return;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Builds a new playlist with the same id and name as the given one and copies its base URL,
     * genre, author and language. It fills the entries from four string arrays read from
     * resources, and returns null if the playlist or the Resources object is null.
     */
    private Playlist expandPlaylist
    (
    	Playlist playlist,
    	int entriesResId,
    	int titlesResId,
    	int descriptionsResId,
    	int trackTypesResId
    ) {
    	
    	Playlist expandedPlaylist = null;
    	
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
            	// Stored in the field before expanding, so CANCEL or onDestroy on the main thread
            	// can cancel it mid-run and onHandleIntent can ask it afterwards whether it was
            	// cancelled.
            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            	if (this.expander != null) {
            		String[] entries =resources.getStringArray(entriesResId);
            		String[] titles = resources.getStringArray(titlesResId);
            		String[] descriptions = resources.getStringArray(descriptionsResId);
            		String[] trackTypes = resources.getStringArray(trackTypesResId);
            		expander.baseUrl = playlist.baseUrl;
            		expander.genre = playlist.genre;
            		expander.author = playlist.author;
            		expander.language = playlist.language;
            		expandedPlaylist = expander
            			.expand(entries, titles, descriptions, trackTypes)
            			.build();
            	}
            }
        }

    	return expandedPlaylist;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and is not stale.
     * Every other outcome returns null with the reason left in status, except a plain
     * cancellation, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
		        // The clock is read before loading, so the age is measured from when the request
		        // started, not from when reading finished.
		        long currentTimeMillis = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
		        	// Stale means older than the limit or stamped in the future. For example, with
		        	// the one-day limit of 86400000 ms, a timestamp 90000000 ms before now gives
		        	// STALE, while a limit of 0 accepts any age.
		        	if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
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
	 * Every status change goes through here, so the field used in broadcasts and the preference
	 * read by readStatus hold the same value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatusPref(PREF_KEY_STATUS, status);
	}

	/**
	 * The status name is always attached, but filename and playlist id only when non-null, so
	 * receivers have to check for those extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

}
