/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so other components can poll it through readStatus and its helpers, and
 * reports the outcome as a local broadcast. The static currentPlaylist links the jobs: EXPAND and
 * SAVE act on whatever LOAD or setCurrentPlaylist last stored there, so one of those must come
 * first. CANCEL is acted on in onStartCommand on the main thread, not in the queue.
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

public class Radio245744_PlaylistManager extends IntentService {
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int, which it fits, and widened to long.
	 * LOAD uses it as the maximum age when no max-age extra is given.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Returned only by getExtraPrefix; the extra keys below are built from EXTRA_KEY_PREFIX, which
	 * is a different string.
	 */
	private static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.";

	private static final String EXTRA_KEY_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";

	/**
	 * updateStatus writes to this preferences file and readStatus reads from it, so both must keep
	 * the same file and key names.
	 */
	private static final String PREFS_NAME = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RESID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RESID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. The
	 * broadcast helpers put its current name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio245744_PlaylistManager() {
		super("Radio245744_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running during SAVING is left to finish, so a save is not cut off; an expander
		// is cancelled whenever it is pending or running.
		if (this.status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns off the staleness check in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				// The error broadcast then has no filename extra when the name is null, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlistObj = this.loadPlaylist(filename, maxAgeMillis);
					// The result is thrown away if a CANCEL arrived or if the loader or an
					// expander left by an earlier EXPAND on this instance reports cancelled.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlistObj != null) {
							// currentPlaylist changes only on a successful load; a stale, missing
							// or failed file leaves the previous playlist in place.
							currentPlaylist = playlistObj;
							this.broadcastPlaylistLoaded(filename, playlistObj);
						} else {
							// Status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							this.broadcastPlaylistNotLoaded(filename);
						}
					} else {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setCurrentPlaylist call made during expansion
				// does not change which playlist is used.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				// The four resource ids default to 0, so callers must supply all of them;
				// getStringArray throws Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist later turns that case into
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before the long expand call, so a CANCEL or
						// onDestroy can reach it mid-run.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] tracktypes = res.getStringArray(trackTypesResId);
							// Copies creator, annotation, info and image from the loaded playlist
							// so the expanded one keeps them.
							this.expander.creator = playlist.creator;
							this.expander.annotation = playlist.annotation;
							this.expander.info = playlist.info;
							this.expander.image = playlist.image;
							expandedPlaylist = this.expander
									.expand(files, titles, descriptions, tracktypes)
									.build();
						}
					}
				}
				// Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING
				// even if build() returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					this.updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before currentPlaylist is replaced and
					// receivers are told.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					currentPlaylist = expandedPlaylist;
					this.broadcastPlaylistExpanded(expandedPlaylist);
					// Saving starts only after the EXPANDED broadcast, so status goes on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				this.updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handle in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
		// once even while the worker is busy. The CANCEL intent still goes to super and reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				// The loader is stopped by setting its state, while the expander has a cancel()
				// method.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException for a
	 * string that is not an enum name, so the stored names must stay in step with the
	 * PlaylistStatus constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			statusEnum = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusEnum;
	}

	/**
	 * These helpers reflect the last status written by any instance, not the state of a running
	 * job.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return Radio245744_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio245744_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio245744_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh (status FRESH). Otherwise it
	 * returns null and leaves status as STALE, NOT_FOUND or ERROR_LOADING, or as LOADING if the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		long now = 0;
		Playlist playlistObj = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of
				// loading.
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: now 100,000,000, timestamp 10,000,000 gives age 90,000,000, which
					// is above the default 86,400,000, so the result is STALE. A negative age,
					// meaning a timestamp in the future, is also STALE.
					final long age = now - this.loader.timestamp;
					// A non-positive max age disables the staleness check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.updateStatus(PlaylistStatus.STALE);
					} else {
						playlistObj = this.loader.toPlaylist(this);
						this.updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlistObj);
					}
				} else if (this.loader.hasFailed()) {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistObj;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. It reuses the loader field, which is why
	 * onDestroy does not cancel the loader during SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					// SAVED is set only after save returns without throwing.
					this.updateStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.updateStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	private void putStatus(final String prefName, final PlaylistStatus statusEnum) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit() writes synchronously, so a readStatus call made right after this
				// returns sees the new value.
				editor.putString(prefName, statusEnum.name()).commit();
			}
		}
	}

	/**
	 * Updates the field and the stored value together. The broadcast helpers read the field, so
	 * the status must be updated before broadcasting.
	 */
	private void updateStatus(final PlaylistStatus statusEnum) {
		this.status = statusEnum;
		this.putStatus(PREF_STATUS, statusEnum);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		errorIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * The STATUS extra is always set; filename and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE will use without running LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(final Context cw, final String filename) {
		Intent intent = new Intent().setAction(ACTION_LOAD).setClass(cw, Radio245744_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any readable file loads whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}
}
