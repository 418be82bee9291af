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
 * An {@link IntentService} subclass for handling playlists in a background thread and broadcasting their status.
 */
public class Radio245741_PlaylistManager extends IntentService {
	/**
	 * Every action string starts with this prefix; getActionPrefix() hands it out so callers can
	 * match these actions.
	 */
	private static final String ACTION_PREFIX = "com.beldanix.show.de.piolin.radio"
			+ ".Radio245741" + ".PlaylistManager.";

	/**
	 * Status file name; readStatus() and saveStatus() must use the same name or readers never see
	 * what the service writes.
	 */
	private static final String PREFERENCES_NAME = "com.beldanix.show.de.piolin.radio"
			+ ".Radio245741" + ".PlaylistManager";

	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	
	public static final String EXTRA_FILENAME = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = 
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Please note that an IntentService will automatically stop itself after 
	 * processing an intent. Therefore, we should update our status and avoid
	 * broadcasting the playlist as loaded if it's been cancelled in any phase.
	 */
	private volatile boolean cancelled;	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Broadcasted when the playlist has been loaded. The file name of the playlist
	 * is passed as EXTRA_FILENAME and its identifier as EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
		"com.beldanix.show.de.piolin.radio.Radio245741" + 
		".PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcasted when the playlist has not been loaded. The status is passed as
	 * EXTRA_STATUS and the file name as EXTRA_FILENAME.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.beldanix.show.de.piolin.radio.Radio245741" + 
		".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcasted when the playlist has been expanded. The identifier of the
	 * expanded playlist is passed as EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED =
		"com.beldanix.show.de.piolin.radio.Radio245741" +
		".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcasted in case of error or cancellation while loading, expanding or
	 * saving the list. The status is passed as EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_ERROR =
		"com.beldanix.show.de.piolin.radio.Radio245741" + 
		".PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcasted when the playlist has been successfully saved. The file name of
	 * playlist is passed as EXTRA_FILENAME.
	 */
	public static final String ACTION_PLAYLIST_SAVED =
		"com.beldanix.show.de.piolin.radio.Radio245741" + 
		".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it.
	 */
	private static Playlist sharedPlaylist;

	public Radio245741_PlaylistManager() {
		super("Radio245741_PlaylistManager");
	}
	
	/**
	 * Create an Intent that loads a playlist which does not have a specified
	 * maximum age.
	 * 
	 * @param context the context starting the service.
	 * @param filename the name of the file containing the playlist to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio245741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		/* If max age is 0, we will not reload playlists no matter how old they are. 
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					/*
					 * Only read the file if loading was neither cancelled nor
					 * failed.
					 */
					long fileAgeMilliSecs = currentTimeMillis - loader.timestamp;
					// A max age of 0 or less turns the check off. A file dated in the future
					// (negative age) also counts as stale. Example: with 86400000 ms, a file
					// 90000000 ms old is STALE and is not read.
					boolean mustRefresh = maxAgeMilliSecs > 0L && (fileAgeMilliSecs < 0
							|| fileAgeMilliSecs > maxAgeMilliSecs);
					if (mustRefresh) {
						/* The file is too old; it is not read.
						 */
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}				
					
					// FRESH is set before AudioService is told, so a status read from that
					// callback already says FRESH.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must stay before the general
			// one.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored name that no longer matches a constant
	 * makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {				
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// Returning here is what keeps a successful save off the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/* The only way to reach this line is with previous errors.
		 */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change is persisted, so components that only see the preferences stay in step
	 * with the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(playlistSaved);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences peopleSettings = getSharedPreferences(PREFERENCES_NAME, 0);
			
		if (peopleSettings != null) {
			SharedPreferences.Editor peopleEditor = peopleSettings.edit();
			
			if (peopleEditor != null) {
				peopleEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() called afterwards sees the new
				// value.
				peopleEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_PLAYLIST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus() before this.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * 
	 * @return the last loaded or expanded playlist, or null if none has been
	 * loaded yet. Use the method {@link #readStatus(ContextWrapper)} to read the
	 * current status.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/* The status is stored in a shared preferences file so that the UI and
	 * other services can read it.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcasts go through this instance, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* We shouldn't really force a save operation to be cancelled once it
		 * has started. Apart from that:
		 */
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding() is true while the extras are still
				// being checked.
				setStatus(PlaylistStatus.LOADING);
				
				/* The filename extra may be missing, so test for null as well
				 * as for an empty name.
				 */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 hours) when absent; createLoadIntent() always passes
				// 0, which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over any result, including a playlist that was read
					// successfully.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(
								ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, 
								status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(playlistNotLoaded);
					} else {
						if (null != playlist) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers can call
							// getSharedPlaylist() at once.
							sharedPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = sharedPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one does not, and the later save
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Set by a cancel request that arrived before this intent was taken from the
					// queue.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (null != resources) {	
							expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(
										descriptionsId);
								String[] types = resources.getStringArray(trackTypesId);
								
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.image = playlist.image;
								
								/* Builds the expanded playlist from the resource
								 * arrays of files, titles, descriptions and types.
								 */
								expandedPlaylist = expander.expand(files, titles,
										descriptions, types).build();
							}
						}
					}
					
					// A cancel that arrives while the expander is building overrides the result it
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						/*
						 * Broadcast the expanded playlist.
						 */
						if (null != expandedPlaylist) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// told.
							sharedPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						
						// Saving starts only after the EXPANDED broadcast, so receivers then also
						// get SAVED or ERROR.
						if (saveAfterExpanding) {							
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	/* Cancel requests are handled here, as soon as they arrive, instead of
	 * being queued for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as an intent arrives, ahead of the queue, so a
		// cancel can reach work already in progress.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this instance's life; the next instance starts with
				// false.
				cancelled = true;
				
				/* Cancel any actions that may be in progress.
				 */
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				/* Request the stop of this service immediately, so that no
				 * more intents are attended.
				 */
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent() has no branch for it, so there it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
