/*
 * Loads a playlist from a file, expands the loaded one from four string-array resources, and saves
 * it, handling one intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks work from other components without a service instance. Results
 * go out as local broadcasts that carry the filename, the playlist id or the status. The last
 * loaded or expanded playlist is kept in a static field, which later EXPAND and SAVE intents read.
 * CANCEL is handled on the main thread in onStartCommand: it sets a flag and cancels the current
 * loader or expander, and the worker checks for this after each step.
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

public class Radio245717_PlaylistManager extends IntentService {
	/**
	 * PROJECT_PREFIX is a compile-time constant, so using it here before its declaration further
	 * down is legal and gives the full value.
	 */
	private static final String PREFERENCES = Radio245717_PlaylistManager.PROJECT_PREFIX + "PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Shared by every instance and intent. A successful load, a successful expand or
	 * setLoadedPlaylist sets it, and EXPAND and SAVE read it, so a LOAD has to complete before
	 * them.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError reads it when sending, so the status must be set
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, so a CANCEL arriving on the main thread can mark the current
	 * loader as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. It is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * With a max age of zero the age check is off, unlike the 24-hour default that applies when
	 * the extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final String action = ACTION_LOAD;
		Intent intent = new Intent(action, null, ctx, Radio245717_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no max age: Playlist will always be loaded from file, even if old.
		return intent;
	}

	/**
	 * Returns null on cancel, failure, a missing file or a stale file. A maxAge of zero or less
	 * turns the age check off. On cancel the status is left as the caller set it; failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist out = null;
		// Stored in the field before load() runs so that onStartCommand can mark it CANCELLED
		// while the file is still being read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					out = null;
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Age runs from the loader's timestamp up to the moment loading began. With
					// the default maxAge of 86,400,000 ms, a timestamp 3,600,000 ms before start
					// gives an age of 3,600,000, which is fresh. A timestamp later than start
					// gives a negative age, which is stale unless maxAge is zero or less.
					long age = start - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						out = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified here, before onHandleIntent stores the
						// playlist in the static field and broadcasts it.
						AudioService.onPlaylistLoaded(out);
					} else {
						out = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				out = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return out;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. If the stored name is not a PlaylistStatus
	 * constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String pref = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(pref);
			}
		}
		return value;
	}

	public static String getPreferencesPrefix() {
		return PROJECT_PREFIX + "PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast with no playlist id. PLAYLIST_SAVED is sent only after a save completes.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}

	/**
	 * Every status change goes through here. commit() writes synchronously, so the stored value is
	 * current before the next step runs or a broadcast is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		persistStatus(PREFERENCE_STATUS, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is read at send time, so it reflects the most recent setStatus call.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public Radio245717_PlaylistManager() {
		super("Radio245717_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean out = false;
		PlaylistStatus status = readStatus(context);
		out = (status == PlaylistStatus.EXPANDING);
		return out;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean out = false;
		PlaylistStatus status = readStatus(context);
		out = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return out;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean out = false;
		PlaylistStatus status = readStatus(context);
		out = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return out;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run. A pending or running load is marked CANCELLED, and a
		// pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			final String action = workIntent.getAction();
			// Loading a playlist:
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the 24-hour default of 86,400,000 ms applies.
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				// filename must be provided
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				} else {
					// If, after attempting to load the playlist, cancelled is true or the loader or expander
					// reports cancellation, then the load intent has been cancelled
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flag can be set by onStartCommand while loadPlaylist is running,
					// so it is checked only after the load returns, and it takes precedence over
					// the load's own result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					} else {
						// EXTRA_STATUS carries the status loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (playlist == null) {
							final String action1 = BROADCAST_PLAYLIST_NOT_LOADED;
							Intent intent = new Intent();
							intent.setAction(action1);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, this.status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent);
						} else {
							if (playlist != null) {
								final String action2 = BROADCAST_PLAYLIST_LOADED;
								Intent intent = new Intent();
								intent.setAction(action2);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist see this playlist.
								Radio245717_PlaylistManager.loadedPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
							}
						}
					}
				}
			// Expanding a playlist:
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio245717_PlaylistManager.loadedPlaylist;
				// a loaded playlist must be available
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				} else {
					// The id is captured before expanding, so every error broadcast below carries
					// the loaded playlist's id.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0, and Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so the caller has to supply
					// all four.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// Saving is off by default (CONTENT_LOADED is false). An empty filename turns
					// it off, but a null filename leaves it on, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, CONTENT_LOADED);
					if ("".equals(filename) == true)
						saveAfterExpanding = false;
					// If cancelled is already true then the expand intent has been cancelled, so generate status
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								// Expand
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The loaded playlist's mode, options, format and flags are copied
								// onto the expander before expand() runs.
								this.expander.mode = playlist.mode;
								this.expander.options = playlist.options;
								this.expander.format = playlist.format;
								this.expander.flags = playlist.flags;
								expandedPlaylist = this.expander.expand(urls, titles, descriptions, trackTypes).build();
							} // if (expander != null)
						} // if (resources != null)
					} // else if (playlist != null)
					// See if cancelled after attempting to expand
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is notified before the static field is replaced
							// and EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final String action1 = BROADCAST_PLAYLIST_EXPANDED;
								Intent intent = new Intent();
								intent.setAction(action1);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio245717_PlaylistManager.loadedPlaylist = expandedPlaylist;
								intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent);
							}
							// Playlist expanding is complete, so save the expanded Playlist if requested
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so the status moves
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else { // if (expandedPlaylist != null)
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, playlistId);
						}
					}
				}
			// Saving the current Playlist:
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE uses whatever playlist the static field holds. If none is loaded, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio245717_PlaylistManager.loadedPlaylist;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			// Cancelling a task:
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	// Defines a custom Intent action
	public static final String PROJECT = "Radio245717";
	public static final String PROJECT_PACKAGE = "com.beldanix.show.de.piolin.radio." + PROJECT;
	public static final String PROJECT_PREFIX = PROJECT_PACKAGE + ".";
	public static final String PLAYLIST_MANAGER_PREFIX = PROJECT_PREFIX + "PlaylistManager.";
	public static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * This prefix is a literal rather than being built from PLAYLIST_MANAGER_PREFIX, so extra keys
	 * take a different form from action and broadcast names.
	 */
	public static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * Used as the default for EXTRA_SAVE_AFTER_EXPANDING.
	 */
	public static final boolean CONTENT_LOADED = false;
	// 24 hours
	public static final long MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	/**
	 * Runs on the main thread, so CANCEL takes effect even while onHandleIntent is busy. The
	 * intent is still passed to super, which queues it, and the CANCEL branch in onHandleIntent
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel intent here so that cancellation flag can be set and the Loader stopped independent of
		// the state of the target thread (in this case, the IntentService instances).
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, after which onDestroy runs its own cancellation of a pending
				// or running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
