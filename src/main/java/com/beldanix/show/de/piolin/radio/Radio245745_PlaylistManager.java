/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports outcomes as local broadcasts. Each job records a PlaylistStatus through setStatus, both
 * in a field and in private shared preferences, so static helpers can read it from any
 * ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save jobs read, so an expand needs an earlier successful load or a setCurrentPlaylist
 * call. Cancel intents are handled in onStartCommand on the main thread, which flags the running
 * loader or expander so the queued job ends as cancelled.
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

public class Radio245745_PlaylistManager extends IntentService {

	/**
	 * Prefix for this service's action strings; PLAYLIST_NOT_LOADED_BROADCAST and ERROR_BROADCAST
	 * are public so receivers outside the class can register for them.
	 */
	public static final String ACTION_PREFIX = "com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";

	/**
	 * Name of the private shared-preferences file that holds the persisted status under
	 * STATUS_KEY.
	 */
	private static final String PREFERENCES_NAME = "com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager";

	public static final String STATUS_KEY = "STATUS";

	private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	public static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
	public static final String STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
	public static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * missing, the load defaults to 86400000 ms, which is 24 hours.
	 */
	public static final String MAX_AGE_MILLIS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only by the expand job; when true, the expanded playlist is saved to FILENAME_KEY in
	 * the same job.
	 */
	private static final String SAVE_AFTER_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never cleared, so it stays true for every
	 * later load and expand job of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; onDestroy and the cancel path act on whichever one is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted status rather than the field, so it works without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus curr = getStatus(c);
		if (curr == PlaylistStatus.LOADING || curr == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus curr = getStatus(c);
		if (curr == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus curr = getStatus(c);
		if (curr == PlaylistStatus.SAVING || curr == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	public Radio245745_PlaylistManager() {
		super("Radio245745_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent with a max age of 0, so loadPlaylist accepts a stored
	 * playlist of any age.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio245745_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, fileName);
		intent.putExtra(MAX_AGE_MILLIS_KEY, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process, so receivers must register with the same
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a job already running on the worker thread.
			if (CANCEL_ACTION.equals(action)) {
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

		// The cancel intent is still queued by super, and onHandleIntent matches no branch for it
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service during a save does not
		// cancel the write.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_KEY,
						86400000L);
				// A null or empty name fails before any loader is created, and the error broadcast
				// carries ERROR_LOADING and the name.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation wins over a returned playlist and overwrites whatever status
				// loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(STATUS_EXTRA_KEY,
							this.status.name());
					broadcastIntent.putExtra(FILENAME_KEY, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist; the status is already FRESH from loadPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME_KEY, fileName);
					broadcastIntent.putExtra(PLAYLIST_ID_KEY,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses whichever playlist was last stored by a load, an expand or
				// setCurrentPlaylist.
				final Playlist playlist = Radio245745_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					final String id = playlist.id;
					// Resource ids of four string arrays that are passed to getStringArray below;
					// a missing extra gives 0.
					final int filesId = intent.getIntExtra(FILES_ID_KEY, 0);
					final int titlesId = intent
							.getIntExtra(TITLES_ID_KEY, 0);
					final int descriptionsId = intent.getIntExtra(
							DESCRIPTIONS_ID_KEY, 0);
					final int trackTypesId = intent.getIntExtra(
							TRACK_TYPES_ID_KEY, 0);
					final String fileName = intent.getStringExtra(FILENAME_KEY);
					// An empty file name turns off saving after expanding; a null name still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false
							: intent.getBooleanExtra(SAVE_AFTER_KEY, false);

					final Playlist p;
					if (cancelled) {
						// the cancel is reported once here and the checks below are skipped
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						p = null;
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so that a cancel intent or
							// onDestroy can stop it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res
										.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] trackTypes = res
										.getStringArray(trackTypesId);
								// Copying these from the current playlist lets the built playlist
								// keep its source location and cache.
								expander.url = playlist.url;
								expander.storageDir = playlist.storageDir;
								expander.fileName = playlist.fileName;
								expander.cacheDir = playlist.cacheDir;
								p = expander.expand(files, titles, descriptions,
										trackTypes).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					} else {
						p = null;
					}

					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(PLAYLIST_ID_KEY, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving in the same job moves the status from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, fileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current; a null playlist or a missing name ends in
				// ERROR_SAVING.
				final Playlist playlist = Radio245745_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null with the status showing why: unchanged on cancel,
	 * ERROR_LOADING, NOT_FOUND or STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading is not counted in the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failure without an exception returns null and sets the status to ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: a start of 100,000 and a loader timestamp of 40,000 give an age of
					// 60,000 ms, which is accepted under the 86,400,000 default; a timestamp after
					// the start gives a negative age, which counts as STALE.
					long ageMillis = timestamp - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores or
					// broadcasts it.
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Every path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast,
	 * including a null playlist or an empty name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field while the status is SAVING, so onDestroy skips cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_KEY, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the cause apart by this status name; the file name and playlist id are
		// added only when known.
		broadcastIntent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(FILENAME_KEY, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the preferences are updated together so the instance and the static readers
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static PlaylistStatus getStatus(final ContextWrapper c) {
		// get the saved status in the shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN until the first status has been saved.
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously on the calling thread, so a getStatus call right
				// after it sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
