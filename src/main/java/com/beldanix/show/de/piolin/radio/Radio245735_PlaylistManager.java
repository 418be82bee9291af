/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and in a private SharedPreferences file. That lets readStatus and
 * the isLoading, isExpanding and isSaving helpers query it from any context. The last loaded or
 * expanded playlist is held in a static field that expand and save requests work on, so with
 * nothing loaded or set they end in ERROR_EXPANDING or ERROR_SAVING. A cancel request is caught in
 * onStartCommand on the main thread, which flags the service and cancels the active loader or
 * expander.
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

public class Radio245735_PlaylistManager extends IntentService {
	// Action codes
	private static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.CANCEL";
	/**
	 * Shared by all instances and by the static accessors; it is replaced only after a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	// Status values
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Loader that loads and saves the playlist
	private volatile Playlist.PlaylistLoader loader;
	// Expander that extends the current playlist with the tracks listed in
	// resource arrays.
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request in onStartCommand and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio245735_PlaylistManager() {
		super("Radio245735_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
	 * loads without failure is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio245735_PlaylistManager.class);
		intent.putExtra(
				"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without failure or cancellation and the
	 * file is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or it leaves the status untouched when the loader was cancelled so that the
	 * caller can report the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the moment the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now
							- loader.timestamp;
					// Example: with a max age of 86400000 ms and a file stamped 90000000 ms before
					// now, the age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age and is stale too; a max age of zero or less
					// skips this check.
					if (maxAgeMillisecs > 0
							&& ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from another component's context, and
	 * returns UNKNOWN when none is stored. valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				"com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(name);
		}
		return readStatus;
	}

	/**
	 * Matches the start of this service's action and broadcast action strings; the preferences
	 * file name is the same text without the trailing dot.
	 */
	public static String getPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader ends in
	 * ERROR_SAVING and an error broadcast that carries the filename. Success sets SAVED and sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see this loader, which it does not cancel while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Must run before any broadcast that sends status.name(), since those broadcasts read the
	 * field.
	 */
	private void setStatus(PlaylistStatus actualStatus) {
		status = actualStatus;
		String key = "STATUS";
		putStatus(key, actualStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Send a broadcast to notify the activity that the playlist has been
		// saved.
		final Intent broadcast = new Intent();
		broadcast
				.setAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
						filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				"com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step on this thread runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any request is handled, since every broadcast goes through this instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish; otherwise a running or pending loader is
		// marked cancelled. A running or pending expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING)) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The STATUS extra is whatever setStatus stored last, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast to notify the activity that an operation on the
		// playlist has failed or has been cancelled.
		final Intent broadcast = new Intent();
		broadcast
				.setAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS",
						status.name());
		// Include the filename if available
		if (filename != null) {
			broadcast
					.putExtra(
							"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
							filename);
		}
		// Include the playlist ID if available
		if (playlistId != null) {
			broadcast
					.putExtra(
							"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The status becomes LOADING before the filename is checked, so isLoading reports true
			// while the request runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist given as intent data.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals wins over a loaded playlist, which is then
					// dropped without becoming current.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// This intent has been cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Send a broadcast to notify the activity that the
								// playlist has been loaded.
								final Intent broadcast = new Intent();
								broadcast
										.setAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Record the loaded playlist as the current
								// playlist.
								currentPlaylist = playlist;
								broadcast
										.putExtra(
												"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
												filename);
								broadcast
										.putExtra(
												"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Send a broadcast to notify the activity that the
							// playlist has not been loaded.
							final Intent broadcast = new Intent();
							broadcast
									.setAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							broadcast
									.putExtra(
											"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS",
											status.name());
							broadcast
									.putExtra(
											"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
											filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so later changes to the static field do not affect this request.
				final Playlist current = currentPlaylist;
				if (current != null) {
					Playlist playlist = null;
					boolean saveAfterExpand = false;
					final String playlistId = current.id;
					// All four IDs are passed to getStringArray; an absent extra reads as 0.
					final int filesResId = intent
							.getIntExtra(
									"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String saveFilename = intent
							.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so the save flag is still read, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpand = intent
								.getBooleanExtra(
										"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// Only a cancel that arrived before expansion starts is caught here; the
					// expander's own flag is checked after expanding.
					if (cancelled) {
						// This intent has been cancelled. The current playlist is
						// unchanged and thus valid.
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						// Expand the current playlist with the list of songs
						// contained in the arrays referenced by the resources whose
						// ID's have been supplied as intent data.
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander receives the current playlist's id and name, and
								// the four fields below are copied from it as well.
								expander = new Playlist.PlaylistExpander(current.id, current.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = current.author;
									expander.homepage = current.homepage;
									expander.description = current.description;
									expander.logo = current.logo;
									playlist = expander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel from onStartCommand during
					// expansion discards the result and leaves the current playlist in place.
					if ((expander != null) && (expander.isCancelled())) {
						// This intent has been cancelled. The current playlist is
						// unchanged and thus valid.
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service learns of the new playlist before the broadcast is
							// sent and before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Send a broadcast to notify the activity that the
								// playlist has been expanded.
								final Intent broadcast = new Intent();
								broadcast
										.setAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Record the expanded playlist as the current
								// playlist.
								currentPlaylist = playlist;
								broadcast
										.putExtra(
												"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
							// Saving runs after the expanded playlist has become current, and its
							// outcome gets its own SAVED or ERROR_SAVING status and broadcast.
							if (saveAfterExpand) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							// Expanding the playlist has not been succesful.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; with no current playlist it ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Catch the cancel intent in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handle a cancel intent as soon as it arrives to onStartCommand.
			// Every intent is still passed on to the superclass's
			// implementation.
			final String action = intent.getAction();
			// Runs on the main thread, so it can stop work that the worker thread is still doing.
			// stopSelf then ends the service, which runs onDestroy.
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus readStatus = readStatus(cw);
		return (readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus readStatus = readStatus(cw);
		return ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus readStatus = readStatus(cw);
		return ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING));
	}

}
