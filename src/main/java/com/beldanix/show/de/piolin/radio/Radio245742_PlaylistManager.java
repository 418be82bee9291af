/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. A status is kept both in a field and in shared preferences, so
 * readStatus and the isLoading, isExpanding and isSaving checks can query it without a service
 * instance. The static currentPlaylist is shared across instances. A successful load or expand
 * replaces it, and expand and save read it, so an expand needs a prior load or setCurrentPlaylist.
 * Cancel requests are caught in onStartCommand on the main thread, which sets flags that the
 * worker thread checks between steps.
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

public class Radio245742_PlaylistManager extends IntentService {

	/**
	 * PKG serves as the shared preferences file name and as the prefix of actions, broadcasts and
	 * KEY_PREFIX; EXTRA prefixes only the intent extra keys.
	 */
	private static final String PKG = "com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager";
	private static final String EXTRA = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PKG + ".action.LOAD";
	private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
	private static final String ACTION_SAVE = PKG + ".action.SAVE";
	private static final String ACTION_CANCEL = PKG + ".action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PKG + ".broadcast.ERROR";

	private static final String FILENAME = EXTRA + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	private static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	// key of the stored status in the shared preferences
	private static final String STATUS = "STATUS";

	private static final String KEY_PREFIX = PKG + ".";

	/**
	 * Static, so the playlist outlives each service instance; it is written after a successful
	 * load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request and never reset in this class, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted value; broadcastError and the not-loaded broadcast send its name so
	 * receivers learn the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio245742_PlaylistManager() {
		super("Radio245742_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the age check, so a file of any age is
	 * accepted.
	 */
	static Intent loadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio245742_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or read error. Only the
	 * stale, failure and error paths change the status here. Example: with maxAgeMillis 86400000 and a file
	 * saved 25 hours ago, age 90000000 exceeds it, giving STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		final long currentTimeMillis;
		final long age;

		Playlist playlist = null;

		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Age is measured from the time taken before the load started, against the
				// timestamp the loader read from the file.
				age = currentTimeMillis - loader.timestamp;

				if (maxAgeMillis > 0) {
					// A negative age, meaning a timestamp in the future, is treated as stale as
					// well.
					if ((age < 0) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = loader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent stores currentPlaylist and
				// sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// could not read file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PKG, MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String keyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio245742_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On a null playlist, a null or empty filename, or an IOException, the status becomes
	 * ERROR_SAVING and an error broadcast carries the filename; on success it goes SAVING then
	 * SAVED with a saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error;

		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel arriving during the save marks this save
			// loader, not an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					error = false;
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	} // end method savePlaylist

	/**
	 * Updates the field and the stored value together, so a readStatus call after this returns
	 * sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PKG, MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());

				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread except during onDestroy.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filenameStr, String playlistIdStr) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filenameStr != null) {
			intent.putExtra(FILENAME, filenameStr);
		}
		if (playlistIdStr != null) {
			intent.putExtra(PLAYLIST_ID, playlistIdStr);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading and as saving. Example: a stored EXPANDING makes all three
	 * checks return true, while SAVING makes only isSaving true.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every broadcast method goes through
		// broadcastManager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a load is cancelled here; a loader used for a running save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// The cancel checks come before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING rather than as not loaded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if ((loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent bcIntent = new Intent();
						bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(bcIntent);
					}
					else {
						if (playlist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra(FILENAME, filename);
							bcIntent.putExtra(PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(bcIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename; the error broadcast then carries no
					// usable name.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} // end if playlist load failed (else)
			} // end if ACTION_LOAD

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expansion works from one source even if currentPlaylist
				// is replaced meanwhile.
				final Playlist source = currentPlaylist;

				if (source != null) {
					final String playlistId = source.id;
					boolean saveAfterExpanding = false;
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);

					// Saving after expanding needs both the flag and a non-empty filename;
					// savePlaylist still rejects a null filename with ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					Playlist playlist;

					// A cancel that arrived before expansion returns here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, source.id);
						playlist = null;
						return;
					}
					else if (source != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The expander takes the source id and name, and the four string
							// arrays come from the resource ids in the intent, which default to 0
							// when absent.
							expander = new Playlist.PlaylistExpander(source.id, source.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// the expanded playlist takes over the properties of the current one
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.creator = source.creator;
								playlistExpander.info = source.info;
								playlistExpander.annotation = source.annotation;
								playlistExpander.image = source.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}

					// Checked after the build, so an expansion cancelled while running is reported
					// as cancelled and never published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra(PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(bcIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} // end if ACTION_EXPAND

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
				// or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expand that the worker thread is running right now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which also cancels an expander that is
			// still pending or running.
			stopSelf();
		}

		// The cancel intent is still queued through super, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
