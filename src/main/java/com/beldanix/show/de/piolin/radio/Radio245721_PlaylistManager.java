/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by the intent's action suffix. Progress goes into the status field and, through
 * setStatus, into private preferences that the static isLoading, isSaving and isExpanding read
 * from other components. The loaded or expanded playlist lands in the static currentPlaylist,
 * which a later EXPAND or SAVE takes as input, so a load (or setCurrentPlaylist) must come first.
 * Results leave as local broadcasts. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by flagging the loader, the expander and the cancelled field that the worker checks.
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

public class Radio245721_PlaylistManager extends IntentService {

	/**
	 * Written from the main thread by onStartCommand and onDestroy while onHandleIntent reads them
	 * on the worker thread, hence volatile; each request replaces the loader or expander it uses.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion; nothing here clears
	 * it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance between requests; LOAD and EXPAND write it,
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status, put into error and not-loaded broadcasts; setStatus keeps
	 * the preferences copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio245721_PlaylistManager() {
		super("Radio245721_PlaylistManager");
	}

	/**
	 * Prefix for action names and broadcast actions; with its trailing dot removed it also names
	 * the preferences file holding the status.
	 */
	public static String getActionPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.";
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so both checks report true during an expansion.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age loads;
	 * an intent without this extra would get the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				getActionPrefix() + Actions.LOAD,
				null, // uri
				context,
				Radio245721_PlaylistManager.class);

		intent.putExtra(Extras.FILENAME, fileName);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preferences are named after the action prefix without its trailing dot:
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				getActionPrefix().substring(
						0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	// ------------------------------------------

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extras.FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				getActionPrefix().substring(
						0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());

				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; a running or pending
		// expansion is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			// Interrupt loading, but never while saving:
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status tells receivers which step failed, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra(Extras.STATUS, status.name());

		if (fileName != null) {
			broadcast.putExtra(Extras.FILENAME, fileName);
		}

		if (playlistId != null) {
			broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns null if the load is cancelled, interrupted, stale, not found or fails with an I/O
	 * error. Status is set in every case except cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		long functionStartMillisecs = 0;
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Needs to be before playlistLoader.load():
				functionStartMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				// Exit early if loading was cancelled or interrupted:
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					// A cancelled load returns null without touching status; onHandleIntent then
					// sees isCancelled and sets CANCELLED_LOADING.
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Age of the loaded file:
				long ageMillisecs = functionStartMillisecs
						- playlistLoader.timestamp;

				// Example: a start of 100000 and a timestamp of 40000 give an age of 60000, fresh
				// against the 86400000 default; a timestamp after the start gives a negative age
				// and counts as stale. A max age of 0 or less skips the check.
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0
						|| ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the save and falls through to
	 * ERROR_SAVING and an error broadcast; a successful save returns early, so that tail runs on
	 * bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null
				&& !("").equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + Actions.LOAD).equals(action)) {
				// LOADING is set before the file name is checked, so an empty name still moves
				// status through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent
						.getStringExtra(Extras.FILENAME);

				// A missing extra means the 24-hour default; createLoadIntent passes 0, which
				// disables the age check.
				long maxAgeMillisecs = intent
						.getLongExtra(
								Extras.MAX_AGE_MILLISECS,
								Extras.DEFAULT_LOAD_MAX_AGE_MILLISECS);

				Playlist playlist;

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation wins over the load result, so a null from a cancelled loader is
				// reported as CANCELLED_LOADING in an error broadcast, not as PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					// The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// goes along so receivers can tell why nothing loaded.
					if (playlist == null) {
						broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Extras.STATUS, status.name());
						broadcast.putExtra(Extras.FILENAME, fileName);

						broadcastManager.sendBroadcast(broadcast);
					}

					else {
						broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast goes out, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						setCurrentPlaylist(playlist);

						broadcast.putExtra(Extras.FILENAME, fileName);
						broadcast.putExtra(Extras.PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				}
			} else if ((getActionPrefix() + Actions.EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier LOAD or EXPAND; without one
				// it fails with ERROR_EXPANDING and no ids.
				Playlist playlist = getCurrentPlaylist();

				String playlistId = null;
				String fileName = null;
				boolean saveAfterExpanding = false;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				if (playlist != null) {
					playlistId = playlist.id;

					// Each resource id defaults to 0 when absent; all four must name string
					// arrays, since getStringArray throws Resources.NotFoundException for an id it
					// cannot find.
					filesResId = intent
							.getIntExtra(
									Extras.FILES_RES_ID, 0);

					titlesResId = intent
							.getIntExtra(
									Extras.TITLES_RES_ID,
									0);

					descriptionsResId = intent
							.getIntExtra(
									Extras.DESCRIPTIONS_RES_ID,
									0);

					trackTypesResId = intent
							.getIntExtra(
									Extras.TRACK_TYPES_RES_ID,
									0);

					fileName = intent
							.getStringExtra(Extras.FILENAME);
					// An empty file name turns saving off, but a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!("").equals(fileName))
							&& intent
							.getBooleanExtra(
									Extras.SAVE_AFTER_EXPANDING,
									false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Resources resources;

				// The cancelled flag is checked before any resources are read; a CANCEL arriving
				// later is seen through the expander instead.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist
							.id);
					return;
				} else if (playlist != null
						&& (resources = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.name);

					if (playlistExpander != null) {
						files = resources
								.getStringArray(filesResId);
						titles = resources
								.getStringArray(titlesResId);
						descriptions = resources
								.getStringArray(descriptionsResId);
						trackTypes = resources
								.getStringArray(trackTypesResId);

						// Carry the playlist's properties over to the expanded one:
						playlistExpander.description = playlist
								.description;
						playlistExpander.language = playlist
								.language;
						playlistExpander.category = playlist.category;
						playlistExpander.version = playlist.version;

						expandedPlaylist = playlistExpander
								.expand(
										files,
										titles,
										descriptions,
										trackTypes)
								.build();
					}
				}

				// Checked before the result, so an expansion cancelled midway is reported as
				// CANCELLED_EXPANDING whatever expand and build returned.
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the current playlist, so a later SAVE writes the expanded one.
						setCurrentPlaylist(expandedPlaylist);

						broadcast.putExtra(Extras.PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the expanded broadcast, moving status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			} else if ((getActionPrefix() + Actions.SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist the last load or expansion left; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent
						.getStringExtra(Extras.FILENAME);

				savePlaylist(playlist, fileName);
			} else if ((getActionPrefix() + Actions.CANCEL).equals(action)) {
				// Cancelling is handled in onStartCommand()

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while onHandleIntent is still busy with an earlier request; the CANCEL intent is
	 * still queued through super and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + Actions.CANCEL).equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf asks the service to stop; onDestroy then repeats the cancellation for
				// work still pending.
				stopSelf();

			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Extra keys use a prefix without the Radio245721 part, so they differ from getActionPrefix.
	 */
	static class Extras {
		public static final String FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.FILENAME";

		public static final String MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.MAX_AGE_MILLISECS";
		/**
		 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, computed in int without overflow.
		 */
		public static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

		public static final String FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.FILES_RES_ID";

		public static final String PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.PLAYLIST_ID";

		public static final String TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.TRACK_TYPES_RES_ID";

		public static final String SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.SAVE_AFTER_EXPANDING";

		public static final String STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager."
				+ "extra.STATUS";
	}

	/**
	 * Suffixes appended to getActionPrefix to build intent action names.
	 */
	private static class Actions {
		public static final String LOAD = "action.LOAD";
		public static final String EXPAND = "action.EXPAND";
		public static final String CANCEL = "action.CANCEL";
		public static final String SAVE = "action.SAVE";
	}
}
