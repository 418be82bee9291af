/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a playlist with
 * PlaylistLoader and stores it in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist and four string-array resources, replaces currentPlaylist with it, and can then
 * save it. A save writes currentPlaylist to a file. Each step writes a PlaylistStatus both to a
 * field and to shared preferences, so other components can read progress through the static status
 * helpers. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * running loader or expander that the queued work later checks.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.beldanix.show.de.piolin.radio.Playlist.PlaylistExpander;
import com.beldanix.show.de.piolin.radio.Playlist.PlaylistLoader;
import com.beldanix.show.de.piolin.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio245718_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =  "com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager"; 
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/**
	 * Used both as a request extra and in the loaded, saved and error broadcasts, so receivers can
	 * match a broadcast to the file they asked for.
	 */
	static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX =  ACTION_PREFIX + ".broadcast";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
	
	private static final String PREFERENCES_FILE_NAME = "com.beldanix.show.de.piolin.radio.Radio245718.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty. Load and expand write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read from the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	/**
	 * Each holds the most recent loader or expander, so onStartCommand and onDestroy on the main
	 * thread can cancel work running on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio245718_PlaylistManager() {
		super("Radio245718_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader field holds a saving loader, so the loading cut-off is
	 * skipped and the save is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop loading immediately if running
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		// Stop expanding immediately if running
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Without this extra, onHandleIntent applies a default of 86,400,000 ms, so loads built here
	 * never report STALE.
	 */
	static Intent createLoadIntent(Context c, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio245718_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// A max age of 0 disables the staleness check
		return intent;
	}
	
	/**
	 * Returns null when the load is stale, not found, failed or cancelled, with status
	 * set to match. The age is measured from a time taken before load(). A negative age counts as
	 * stale. Example: maxAge 86,400,000 with age 90,000,000 gives STALE.
	 */
	private Playlist loadPlaylist(String sourceUrl, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field before load() so that a cancel arriving during the load can reach
		// it.
		loader = new PlaylistLoader();
		if(loader != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first or
			// a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
			try {
				long now = System.currentTimeMillis();
				loader.load(this, sourceUrl);
				// A cancelled load sets no status here and still returns null, so onHandleIntent
				// can report it as CANCELLED_LOADING.
				if(!loader.hasFailed() && !loader.isCancelled()) {
					long age = now - loader.timestamp;
					
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works after the service has stopped. It gives UNKNOWN when
	 * no status was ever stored. valueOf throws IllegalArgumentException if the stored text is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	/**
	 * Every action and broadcast name here starts with this prefix plus a dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save works on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the path is checked, so status readers see the request
				// at once.
				setStatus(PlaylistStatus.LOADING);

				String sourceUrl = intent.getStringExtra(EXTRA_FILENAME);
				
				// 24 * 3600 * 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				
				// An empty path is still placed in the error broadcast, but a null path is not,
				// because broadcastError adds only non-null values.
				if(sourceUrl == null || "".equals(sourceUrl)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceUrl, null);
				}
				else {
					// loadPlaylist replaces the loader field, so the check below reads the loader
					// of this load.
					Playlist playlist = loadPlaylist(sourceUrl, maxAgeMillis);
					
					// A loader cancelled while loadPlaylist() ran is reported as
					// cancelled, not as not loaded.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceUrl, null);
					}
					else if(playlist == null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, sourceUrl);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, sourceUrl);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept outside the expand block so the error broadcasts below can name the
					// playlist.
					final String playlistId = playlist.id;
					
					// Each id defaults to 0. getStringArray throws Resources.NotFoundException for
					// 0 or an unknown id, and nothing here catches it, so callers must supply all
					// four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String nativePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(nativePlaylistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// Stored in the field before expand() runs so that a cancel can
								// reach it mid-expansion.
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Copies the source playlist's settings onto the expander so
									// the built playlist carries them.
									expander.sourceUrl = playlist.sourceUrl;
									expander.lookupKey = playlist.lookupKey;
									expander.rootPath = playlist.rootPath;
									expander.internalType = playlist.options;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is checked first, so it is reported even if expand() still
					// returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expanded == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Order: status, then AudioService, then currentPlaylist and the
						// broadcast, then the optional save of the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							
							currentPlaylist = expanded;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
						if(save) {
							savePlaylist(expanded, nativePlaylistFile);
						}
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the last load, expand or setCurrentPlaylist stored, which may be
				// null and then gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String nativePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, nativePlaylistFile);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * SAVING is set before the loader field is replaced, so onDestroy leaves this saving loader
	 * alone.
	 */
	private void savePlaylist(Playlist playlist, String nativePlaylistFile) {
		if(playlist == null || nativePlaylistFile == null || "".equals(nativePlaylistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(nativePlaylistFile, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, nativePlaylistFile);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(nativePlaylistFile);
				}
				catch (IOException io) {
					io.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(nativePlaylistFile, null);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches work that is
		// already running. super still queues the intent, and onHandleIntent then ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the status both in the field and in shared preferences; the field is what the
	 * broadcasts read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference(PREF_STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String nativeStationsFile) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, nativeStationsFile);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit() writes at once and blocks, so the stored status follows each step in
				// order.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so every caller sets the error status first.
	 */
	private void broadcastError(String nativePlaylistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(nativePlaylistFile != null) {
			intent.putExtra(EXTRA_FILENAME, nativePlaylistFile);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for EXPANDING as well as LOADING, and isSaving below also counts EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
