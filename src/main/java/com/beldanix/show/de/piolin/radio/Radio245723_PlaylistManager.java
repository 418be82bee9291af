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
 * Manages loading, expanding and saving playlists.
 */
public class Radio245723_PlaylistManager extends IntentService {
	
	/**
	 * The EXTRA_ keys use a different prefix from the ACTION_ strings and from getActionPrefix, so
	 * receivers must use these exact constants rather than building keys from that prefix.
	 */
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
	
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; the other actions are handled in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.LOAD"; 
	private static final String ACTION_EXPAND =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_ERROR =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The status is persisted so the static isLoading-style queries can read it without a service
	 * instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
			"com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read or
	 * changed by onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance. ACTION_EXPAND and ACTION_SAVE
	 * work on whatever the last load or expand stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates a {@link Radio245723_PlaylistManager}.
	 */
	public Radio245723_PlaylistManager() {
		super("Radio245723_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN. The persisted value keeps what the last
		// instance wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates an {@link Intent} for loading a playlist file into memory.
	 * @param context A {@link Context} object.
	 * @param filename The path and filename of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio245723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads a playlist.
	 * @param filename The path and filename of the playlist file.
	 * @param maxAgeMillis The maximum number of milliseconds between the 
	 * current time and the loader's last modified date before we consider the 
	 * loaded playlist as being stale. Any number less than or equal to 0 will 
	 * bypass the staleness check. 
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
			try {
	            // The time is taken before loading so the load's own duration does not count
	            // toward the playlist's age.
	            long now = System.currentTimeMillis();
				loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	                // Example: with maxAgeMillis 86,400,000 (one day) and a file last modified two
	                // days ago, the age is 172,800,000, so the status becomes STALE and null is
	                // returned.
	                long ageMillis = now - loader.timestamp;
	                // A negative age means the timestamp lies in the future, which is also treated
	                // as stale.
	                if (maxAgeMillis > 0 &&
	                		(ageMillis < 0 || ageMillis > maxAgeMillis)) { 
	    				setStatus(PlaylistStatus.STALE);
	                } else {
	                    p = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(p);
	                }
	            } else if (!loader.isCancelled()) {
	                failureStatus = PlaylistStatus.ERROR_LOADING;
	            }
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths and a failed loader override the status here. A cancelled
			// loader leaves the status as it was before.
			if (failureStatus != PlaylistStatus.UNKNOWN) {
				setStatus(failureStatus);
			}
		}
		
		return p;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN if none has been written. This reflects the
	 * last setStatus from any instance, even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		SharedPreferences pl_managerPrefs = c.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
		if (pl_managerPrefs != null &&
				pl_managerPrefs.contains(STATUS_KEY)) {
			pl_status = 
				PlaylistStatus.valueOf(pl_managerPrefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return pl_status;
	}
	
	/**
	 * Returns the action prefix used in Radio245723_PlaylistManager.
	 * @return The action prefix string.
	 */
	public static String getActionPrefix() {
		// This matches the ACTION_ and broadcast constants but not the EXTRA_ keys.
		return "com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.";
	}
	
	/**
	 * Specifies the {@link Playlist} in use by the playlist manager.
	 * @param p The {@link Playlist} to be used.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Saves a playlist.
	 * @param playlistToSave The playlist to be saved.
	 * @param filename The path/filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean save_success = false;
		if (playlistToSave != null) {
			// A null playlist or an empty filename skips the save and falls through to
			// ERROR_SAVING.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						save_success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (!save_success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here, in which case broadcastError leaves out that extra.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the playlist manager.
	 * @param s A {@link PlaylistStatus} value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// Every change is written synchronously through commit, so a static reader sees it at
		// once.
		persistStatus(STATUS_KEY, status);
	}

	/**
	 * Sends an intent which broadcasts the result of saving a playlist.
	 * @param filename The path/filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(ACTION_PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	/**
	 * Saves the playlist manager's status to persistant storage.
	 * @param key The name of the preference variable to save to.
	 * @param s A {@link PlaylistStatus} value.
	 */
	private void persistStatus(String key, PlaylistStatus s) {
		SharedPreferences pl_managerPrefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (pl_managerPrefs != null) {
			SharedPreferences.Editor editor = pl_managerPrefs.edit(); 
			if (editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename Playlist filename to be included as an extra. null if 
	 * the extra is not to be included.
	 * @param playlistId Playlist ID to be included as an extra. null if the 
	 * extra is not to be included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(ACTION_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the current status, so callers must call setStatus before
		// broadcastError.
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	/**
	 * Retrieves the playlist manager's current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reports whether the playlist manager is currently expanding a playlist.
	 * @param c A {@link ContextWrapper} used to read the stored status.
	 * @return true indicating that the playlist manager is busy expanding.
	 * false otherwise.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports whether the playlist manager is currently loading or expanding
	 * a playlist.
	 * @param c A {@link ContextWrapper} used to read the stored status.
	 * @return true indicating that the playlist manager is busy loading or
	 * expanding. false otherwise.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus pm_status = readStatus(c);
		return (pm_status == PlaylistStatus.LOADING ||
				pm_status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reports whether the playlist manager is currently saving or expanding a 
	 * playlist.
	 * @param c A {@link ContextWrapper} used to read the stored status.
	 * @return true indicating that the playlist manager is busy saving or
	 * expanding. false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus pm_status = readStatus(c);
		return (pm_status == PlaylistStatus.SAVING ||
				pm_status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // If the service is stopped while we're loading a playlist, attempt to 
	    // cancel the loading. In the case we're not in the middle of loading,
	    // attempting to cancel the loading will do nothing.
	    if (status != PlaylistStatus.SAVING && 
	            loader != null && (loader.isPending() || loader.isRunning())) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on a worker thread. A null intent is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms (one day), used only when the
				// intent has no max-age extra.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							(long)(24 * 60 * 60 * 1000));
				Playlist loaded_playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loaded_playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading because onStartCommand can set it from
					// the main thread while loadPlaylist runs.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers stale, not-found, read-error and failed loads.
						// Receivers tell these apart by EXTRA_STATUS.
						if (loaded_playlist == null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra(EXTRA_STATUS, status.name());
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast_intent);
						} else {
						    if (loaded_playlist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = loaded_playlist;
								broadcast_intent.putExtra(EXTRA_FILENAME, filename);
								broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);
								broadcastManager.sendBroadcast(broadcast_intent);
						    }
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so a setCurrentPlaylist call during expansion cannot change
				// the playlist being expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlist_id = playlistToExpand.id;
				// The four resource IDs default to 0, which names no resource. Callers must supply
				// all of them, or getStringArray throws.
				final int filesId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter = ("".equals(saveFilename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				// A cancel that arrived before this intent was handled skips expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes= resources.getStringArray(trackTypesId);
								expander.description = playlistToExpand.description;
								expander.version = playlistToExpand.version;
								expander.author = playlistToExpand.author;
								expander.created = playlistToExpand.created;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// This catches a cancel received while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
						// and then SAVED or an error.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Handles a cancel request by stopping any loading or expanding in
	 * progress.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    if (intent != null) {
	        // Handled here rather than in onHandleIntent because this runs at once on the main
	        // thread, while onHandleIntent would wait behind the job being cancelled.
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
	    // super still queues every intent, cancel included, for onHandleIntent, where
	    // ACTION_CANCEL does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
