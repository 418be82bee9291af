/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a file,
 * EXPAND builds a full playlist from string-array resources, and SAVE writes a playlist out. Each
 * outcome is announced by a local broadcast. Every status change goes through setStatus, which
 * keeps it in a field and commits it under key "STATUS" to shared preferences, so readStatus and
 * the isXxx helpers can check it from other components. The static currentPlaylist is the input
 * for EXPAND and SAVE, and it is replaced just before a loaded or expanded playlist is broadcast.
 * A CANCEL intent is acted on in onStartCommand on the main thread, where it sets flags that
 * onHandleIntent checks after its work returns.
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

public class Radio245743_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy runs on the main thread and reads the status the worker thread
	 * last set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread can cancel the loader or
	 * expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only CANCEL sets this, and the shown code never sets it back to false for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service run and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1
																			// day

	public Radio245743_PlaylistManager() {
		super("Radio245743_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.LOAD", null,
				context, Radio245743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,
				filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns the playlist or null and sets the status on each path except a plain cancel, which
	 * keeps LOADING. Example: with maxAge 86,400,000 and a timestamp two days old, timeDiff is
	 * 172,800,000, so the status is STALE and the result is null. A timestamp in the future gives
	 * a negative timeDiff and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before load() runs, so a CANCEL that arrives during the load can
		// mark this loader.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the time the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long timeDiff = now - loader.timestamp;
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// do this after checking age
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null or empty playlist or filename gives ERROR_SAVING and an error broadcast that carries
	 * only the status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves this
		// save running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes at once, so a readStatus call made right after this sees the new value.
	 */
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(
				"com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored strings are enum names written
	 * by persistStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio245743_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so the save can finish. An active expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so an empty filename moves the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// This is checked after the load returns. A cancel that arrives during the load gives
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null here means stale, not found or a load error. The receiver can tell which from
			// EXTRA_STATUS.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			// EXPAND works on the static currentPlaylist. If it is null, the error broadcast
			// carries no filename and no id.
			Playlist playlist = currentPlaylist;
			// Holds the source id for the error broadcasts made after the expander has run.
			String llave = null;
			if (playlist != null) {
				llave = playlist.id;
				// All four ids must be supplied. A missing extra becomes 0, which is not a valid
				// resource id, so getStringArray would throw Resources.NotFoundException.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test. Then savePlaylist rejects it and the status
				// becomes ERROR_SAVING after EXPANDED.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the source metadata so the expanded playlist keeps the
								// title, category, description and artwork.
								expander.title = playlist.title;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expanded = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during expand() wins over a non-null result and gives
				// CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, llave);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and the save all use the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					// The save comes after the expanded broadcast, so the status goes EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, llave);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. On invalid input it changes the status straight to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// This leads to onDestroy, which again cancels an active expander, and also an
				// active loader unless a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME,
					filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// If the loader failed without being cancelled, the status sent here is ERROR_LOADING.
		broadcast.putExtra(EXTRA_STATUS,
				status.name());
		broadcast.putExtra(EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a later SAVE or EXPAND works on the expanded playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME,
				filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS is always added. The filename and playlist id are added only when they are
	 * non-null, so receivers must handle them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
