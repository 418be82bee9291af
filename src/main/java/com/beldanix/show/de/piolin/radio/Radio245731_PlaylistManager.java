/*
 * Handles one queued request at a time on the IntentService worker thread. ACTION_LOAD reads a
 * playlist file into the static currentPlaylist. ACTION_EXPAND builds a larger playlist from four
 * string-array resources plus that current playlist, and may then save it. ACTION_SAVE writes
 * currentPlaylist to a file, so expand and save depend on an earlier load or setCurrentPlaylist.
 * Each step records its state through setStatus, which lets the static readStatus helpers poll
 * progress, and each outcome ends in a local broadcast with the filename, playlist id or status
 * name. ACTION_CANCEL takes effect in onStartCommand, which flags the request and cancels the
 * running loader or expander.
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

////////////////////////////////////////////////////////////////////////////////
// PlaylistManager loads, expands and saves playlists in the background. The
// current status is kept in the shared preferences and the results are sent
// as local broadcasts.
////////////////////////////////////////////////////////////////////////////////
public class Radio245731_PlaylistManager extends IntentService {
	/**
	 * Also names the private shared-preferences file that holds the status, so readStatus and
	 * putStatus must use this same value.
	 */
	private static final String TAG = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager";
	public static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.ERROR";
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which ends once
	 * its queue is empty; later EXPAND and SAVE requests read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio245731_PlaylistManager() {
		super("Radio245731_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a file of
	 * any age; without that extra, onHandleIntent would apply its default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(
			ACTION_LOAD,				// action
			null, 						// URI
			context, 					// packageContext
			Radio245731_PlaylistManager.class		// cls
		);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// loadPlaylist called in response to ACTION_LOAD
	////////////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
		// Kept in the field so that onStartCommand and onDestroy can cancel this load while load()
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long loadStarted = System.currentTimeMillis();
				playlistLoader.load(this, filename);
			    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age runs from the file's stored timestamp to when loading began. For
					// example, a limit of 86,400,000 with a timestamp 90,000,000 ms earlier gives
					// STALE and a null result.
					final long playlistAge = loadStarted - playlistLoader.timestamp;
					// A limit of 0 or less skips the check. When a limit is set, a negative age (a
					// timestamp later than the start) also counts as stale.
					if (maxAgeMillisec <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisec)) {
						final Playlist playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader held in playlistLoader, which onDestroy leaves uncancelled
	 * while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
		    playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
				    playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Reads the last status saved in the shared preferences
	////////////////////////////////////////////////////////////////////////////
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException for a string that is not a constant name, so only putStatus
		// should write this key.
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}   
	
	/**
	 * These checks read the stored status rather than the instance field, so any component of the
	 * app can use them without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static public String getPrefix() {
		return TAG + ".";
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding is true from here until a final status
				// replaces it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				    final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					// Cancellation is checked before the null result, so a cancelled load sends
					// BROADCAST_ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, so a failed load keeps the previous current
						// playlist for later EXPAND or SAVE requests.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Read once into a local so the whole expansion works on one playlist, even if
		    	// setCurrentPlaylist changes the static field meanwhile.
		    	final Playlist playlist = currentPlaylist;
		    	if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    	} else {
			    	final String playlistId = playlist.id;
			    	// Each of the four ids must name a string-array resource: they default to 0,
			    	// and getStringArray throws Resources.NotFoundException for an id that does
			    	// not exist.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	boolean saveAfterExpanding = false;
					// A null filename passes this test, so with the flag set the later
					// savePlaylist call ends in ERROR_SAVING; an empty filename turns saving off.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
			    	Playlist expandedPlaylist = null;
			    	// A cancel received before expansion starts ends the request here with
			    	// CANCELLED_EXPANDING and the source playlist's id.
			    	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
			    	} else {
					    final Resources res = getResources();
					    // The new expander is stored in the field before expanding, so a cancel
					    // from the main thread can reach it.
					    if (res != null && (playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
					    	final String[] files = res.getStringArray(filesResId);
					    	final String[] titles = res.getStringArray(titlesResId);
					    	final String[] descriptions = res.getStringArray(descriptionsResId);
					    	final String[] trackTypes = res.getStringArray(trackTypesResId);
					    	final Playlist.PlaylistExpander expander = playlistExpander;
					    	// These values are copied from the source so that the expanded
					    	// playlist keeps its elementNames, player, dao and metadata.
					    	expander.elementNames = playlist.elementNames;
					    	expander.player = playlist.player;
					    	expander.dao = playlist.dao;
					    	expander.metadata = playlist.metadata;
					    	expandedPlaylist = expander
					    		.expand(files, titles, descriptions, trackTypes)
					    		.build();
					    }
			    	}
					// Cancellation wins over the result: a cancelled expander gives
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist makes later SAVE and EXPAND requests use
						// the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						// The optional save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist then sets SAVING again or ERROR_SAVING. A null current playlist,
		    	// for example before any load, ends in ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand
	    	}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader held for a save is left alone while status is SAVING, so a write in progress is
		// not marked cancelled; a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Updates the field first, because broadcastError reads it, then persists the value for
	 * readStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}
	
	private void putStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus that runs after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status last set, so each caller sets its failure status before calling. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
