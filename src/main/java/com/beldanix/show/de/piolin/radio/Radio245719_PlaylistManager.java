/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * four string-array resources, or saves it, handling one queued intent at a time on a worker
 * thread. Each step records its PlaylistStatus both in a field and in shared preferences, which
 * the static isLoading, isExpanding and isSaving checks read from any context. Results go out as
 * local broadcasts. A loaded or expanded playlist becomes the static current playlist that expand
 * and save work on, so a playlist must be loaded or set with setCurrentPlaylist first. Cancel
 * intents are acted on in onStartCommand, not in the queue.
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

public class Radio245719_PlaylistManager extends IntentService {
	private static final String key_prefix = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the persisted status under KEY_STATUS, which
	 * readStatus reads back.
	 */
	private static final String SHARED_PREF_KEY = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers in this app process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * constants rather than rebuild the strings.
	 */
	private static final String EXTRA_FILENAME = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day, used when a load intent carries no max age
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist;
	 * it is replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written from onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio245719_PlaylistManager() {
		super("Radio245719_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this service; the caller still has to start it.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio245719_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error.
	 * On cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist fromXml = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when the request started.
				long dateNow = System.currentTimeMillis();

				loader.load(this, fileName);
				if (loader.isCancelled()  || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return fromXml;
				}

				// Example: with maxAge 86400000 and a timestamp 90000000 ms before dateNow,
				// loadedAgo is 90000000, which exceeds the limit, so the result is STALE; a
				// timestamp later than dateNow gives a negative value and is also STALE.
				long loadedAgo = dateNow - loader.timestamp;
				if (maxAge > 0 && (loadedAgo < 0 || loadedAgo > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return fromXml;
				}

				fromXml = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent stores it as current
				// and broadcasts it.
				AudioService.onPlaylistLoaded(fromXml);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return fromXml;
	}

	/**
	 * With no stored value this returns UNKNOWN; Enum.valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(SHARED_PREF_KEY, 0);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	public static String getKeyPrefix() {
		return key_prefix;
	}

	/**
	 * Lets other code supply the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty name skips the write and goes straight to
		// ERROR_SAVING with an error broadcast.
		boolean writeError = p == null || fileName == null || "".equals(fileName);

		if (!writeError) {
			setStatus(PlaylistStatus.SAVING);
			writeError = false;
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// SAVED and its broadcast happen only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException ioe) {
					writeError = true;
					ioe.printStackTrace();
				}
			}
		}
		if (writeError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Each change is kept in memory for broadcasts and persisted for readStatus; callers set the
	 * status before broadcastError, which reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_KEY, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field, so receivers get the specific failure reason; file
	 * name and id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save runs the loader is not marked cancelled; a running or pending expand is
		// cancelled regardless.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist loaded = null;

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// buildLoadIntent always sets this extra to 0, so the one-day default applies only
				// to intents built elsewhere.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					loaded = loadPlaylist(fileName, maxAge);
					// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING
					// even if loadPlaylist already set another status.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded == null) {
						// The status extra carries the reason loadPlaylist left, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					}
					else if (loaded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so it needs a prior load,
				// expand or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;

				String fileName;
				boolean expandSaveAfter = false;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four arrays are read by these resource ids and passed to expand
					// together, so all four ids are needed.
					int idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int idDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int idTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name also passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(fileName)) {
						expandSaveAfter = intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
					}
					// Returns before any resources are read, so an expand queued after a cancel
					// only reports CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						loaded = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(idFiles);
								final String[] titles = resources.getStringArray(idTitles);
								final String[] descs = resources.getStringArray(idDescs);
								final String[] types = resources.getStringArray(idTypes);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								loaded = expander.expand(files, titles, descs, types)
										.build();
							}
						}
					}
					// The expander's own cancel flag wins over its result, so a cancel during
					// expansion reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (loaded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before the broadcast and
						// before the optional save.
						AudioService.onPlaylistExpanded(loaded);
						if (loaded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(i);
						}
						if (expandSaveAfter) {
							// The save runs on this same worker thread, so the next queued intent
							// waits until the write ends.
							savePlaylist(loaded, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, unlike onHandleIntent, so the
		// cancel flags reach a load or expand already running on the worker thread.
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

				// Stopping the service leads to onDestroy, which again cancels a loader or
				// expander that is still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
