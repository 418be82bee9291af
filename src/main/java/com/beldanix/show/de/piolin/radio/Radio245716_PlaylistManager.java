package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles all app interaction with {@link Playlist}s.
 * All heavy-duty work is done in background threads,
 * started by calling {@link #startService(android.content.Intent)}.
 */
public class Radio245716_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager
		broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.";
	}

	/**
	 * Name of the {@link SharedPreferences} the status is kept in.
	 */
	private static final String
		PREFERENCES_NAME = "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager";


	public Radio245716_PlaylistManager() { super("Radio245716_PlaylistManager"); }


	// ACTIONS the client can perform:

	private static final String
		ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.CANCEL";


	// EXTRA information the client can provide:

	private static final String
		EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", // to expand an xml playlist
		EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", // to expand an xml playlist
		EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", // to expand an xml playlist
		EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // to expand an xml playlist


	// BROADCASTS the client can receive:

	/* Indicate success: */

	public static final String
		BROADCAST_PLAYLIST_LOADED =
			"com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED =
			"com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED =
					"com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/* Indicate failure: */

	public static final String
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR =
			"com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.ERROR";


	/**
	 * Extra parameters the client can receive. Meaning depends on the BROADCAST receiver.
	 */
	public static final String
		EXTRA_STATUS =
			"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID =
			"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";



	/**
	 * Persistent key to save a {@link PlaylistStatus status}
	 * in {@link android.content.SharedPreferences}
	 */
	private static final String
		KEY_STATUS = "STATUS";

	/**
	 * Convenience method to instantiate an {@link Intent} to
	 * load an {@link Playlist}.
	 * @param filename Filename to load playlist from
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio245716_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Returns null; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {

					// don't return a playlist when cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				} else {
					// The age is measured from the moment before reading, so time spent reading
					// doesn't count toward it.
					long msAgePlaylistShelved = now - loader.timestamp;

					// When the age check is on, a negative age also counts as stale.
					if ((maxAgeMilliSecs > 0) &&
						(msAgePlaylistShelved < 0 || // since the system clock may have been changed
						msAgePlaylistShelved > maxAgeMilliSecs)) {

						setStatus(PlaylistStatus.STALE);

						// Returns null. The caller then broadcasts NOT_LOADED with STALE in
						// EXTRA_STATUS.
						return playlist;
					} else {
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Reads the persisted status, so any component can query it even while the service isn't
	 * running. Returns UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(KEY_STATUS)) {

			// A stored string that is not the name of a PlaylistStatus constant makes valueOf
			// throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(
				preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
	}	}	}

	/**
	 * @return The playlist that was loaded or expanded most recently.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks whether the current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the current playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the current playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled; only loading and expansion are stopped.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time, in arrival order, on a single worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// this is invoked on a separate (IntentService) thread created by the Android system

		if (intent != null) {
			final String action = intent.getAction();

			// check which action is needed:
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day (86,400,000 ms). For
				// example, a playlist shelved 25 hours ago is then reported as STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel takes precedence over a playlist that did load, which is then
					// neither cached nor broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {

							// send out a broadcast so any listeners will know

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cached before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist; // cache for later use

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// send the load playlist broadcast:
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// notify that we were unable to load a valid playlist:
						{
							// send out a broadcast so any listeners will know
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why loading gave no playlist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							// send the playlist not loaded broadcast:
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the playlist cached by the last successful load or expand. If there is
				// none, ERROR_EXPANDING is broadcast without an id.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// put in the code that analyzes the data passed in:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id extra reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids are required.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME); // the expanded playlist is saved to this file if requested

					// An empty filename turns saving off. A null filename passes this check, but
					// savePlaylist then rejects it and broadcasts an error with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// notify that we were unable to expand the playlist.
						broadcastError(null, playlist.id);
						return;
					}
					else {

						Resources resources = getResources();

						if (resources != null) {

							// prepare:
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							// expand from resources:

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.image = playlist.image;

								expandedPlaylist = expander

									.expand(

										files,

										titles,
										descriptions,

										trackTypes)


									.build();
		}	}	}
					// A cancelled expander wins over any result it returned.
					if ((expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// convenience: register current to the AudioService so it's ready to go if it needs to:
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// send a notification for the playlist to be re-loaded. Any listening parties should do that.
						{
							if (expandedPlaylist != null) {
								// send out a broadcast so any listeners will know
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cached before the broadcast so receivers read the expanded
								// playlist.
								currentPlaylist = expandedPlaylist; // cache for later use

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								// send the expanded playlist broadcast:
								broadcastManager.sendBroadcast(broadcastIntent);
						}		}

						// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is cached. If there is none, or the filename is null or
				// empty, the result is an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect while
	 * another intent is still being handled on the worker thread, instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// handle cancel calls right here, to be sure
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here clears this flag, so every later load or expand handled by this
				// instance reports itself as cancelled.
				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {

					expander.cancel();
				}
				stopSelf();
		}	}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {

		// Any input rejected here falls through to the ERROR_SAVING broadcast below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from loading, so a later cancel is aimed at this write.
			loader = new Playlist.PlaylistLoader(playlistToSave); // not from a file!
			if (loader == null) return;

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace(); // handled below
		}	}

		// if we get here, an error occurred:

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Kept in memory for EXTRA_STATUS in broadcasts and persisted for getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(KEY_STATUS, status);
	}

	/**
	 * Send out a broadcast so any potential listeners will know
	 * the playlist has been saved. <p/>
	 * {@link #EXTRA_FILENAME} passes the filename the playlist
	 * was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// send the saved broadcast:
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send out a broadcast so any potential listeners will know
	 * that an error has occurred. <p/>
	 * Format of the broadcast are 3 extra parameters:
	 * {@link #EXTRA_STATUS} describes the status at the time of the broadcast,
	 * {@link #EXTRA_FILENAME} optionally passes the filename the playlist
	 * was attempted to be loaded from or saved to,
	 * and {@link #EXTRA_PLAYLIST_ID} optionally passes the id of the playlist concerned.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status at send time, so callers set the status before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// send the error broadcast:
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
