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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand instead. The status is written to shared preferences so the static
 * getStatus checks can read it from any context.
 */
public class Radio245738_PlaylistManager extends IntentService {
	
	/**
	 * The playlist loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * True if a cancel command has been given.
	 */
	private volatile boolean cancelled;

	/**
	 * The broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Generate a new action item for prompting
	 * this service to load the given playlist file.
	 * 
	 * @param context the context in which this intent happens
	 * @param assetFilename name of the playlist file 
	 * @return the action item to initiate loading the file
	 */
	@SuppressWarnings("unused")
	static Intent createLoadIntent(Context context, String assetFilename) {
		Intent intent = new Intent();
		intent.setClass(context, Radio245738_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", assetFilename);
		// 0 means no age limit. If this extra is missing, onHandleIntent falls back to 86400000 ms
		// (24 * 60 * 60 * 1000, one day).
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Load the specified playlist.
	 * 
	 * @param assetFilename the name of the playlist file
	 * @param maxAgeMillisecs the maximum age of the file, or 0 for no limit
	 * @return the loaded playlist, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		// This local shadows the status field. It stays null on cancel and on success,
		// so setStatus below runs only for STALE or for an error.
		PlaylistStatus status = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, assetFilename);

				if (loader.isCancelled()) {
					// cancelled
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				} else {
					// A negative age, meaning a timestamp later than now, also counts as stale
					// when a limit is set. Example: with a limit of 86400000 and a timestamp
					// 90000000 ms old, the age exceeds the limit, so the result is STALE and
					// nothing is read.
					long age = now - loader.timestamp;

					if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
						status = PlaylistStatus.STALE;
					} else {
						result = loader.toPlaylist(this);
						// FRESH is set here even if toPlaylist returns null, because the local
						// status stays null and is not applied afterwards.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// the status stays untouched when loading was interrupted
			if (status != null) {
				setStatus(status);
			}
		}

		return result;
	}

	@SuppressWarnings("unused")
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		if (pref != null && pref.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	@SuppressWarnings("unused")
	public Radio245738_PlaylistManager() {
		super(Radio245738_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Get the action prefex for playlist manager intents.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// The action prefix is the preferences file name plus a dot, so actions and broadcasts
		// share that namespace.
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	public static final String PLAYLIST_MANAGER_PREFS = "com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager";

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the given playlist to storage.
	 * 
	 * @param p the playlist to save
	 * @param assetFilename the filename to save the playlist into
	 */
	private void savePlaylist(Playlist p, String assetFilename) {

		// A null or empty filename, or no playlist, is reported as ERROR_SAVING with no playlist
		// ID.
		if (p == null || assetFilename == null || "".equals(assetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetFilename, null);
			
		} else {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			// This local shadows the cancel flag. Here it only means the save threw an
			// IOException.
			boolean cancelled = false;

			try {
				loader.save(this, assetFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(assetFilename); 

			} catch (IOException e) {
				e.printStackTrace();
				cancelled = true;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(assetFilename, null);
			}

		}

	}
	
	/**
	 * Updates both the field and the preferences. broadcastError reads the field, so set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		putStatus(KEY_STATUS, newStatus);

	}
	
	private static final String KEY_STATUS = "STATUS";

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {

		Intent broadcast = new Intent();

		broadcast.setAction(Radio245738_PlaylistManager.this
				.getActionPrefix() + "broadcast.PLAYLIST_SAVED");

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(broadcast);

	}

	/**
	 * Broadcast an error message.
	 * Sends an ERROR broadcast with the status (the name of the corresponding
	 * {@link PlaylistStatus}), the filename, and the playlist ID.
	 * 
	 * @param errorFilename the filename of the playlist being saved or loaded, or null if none
	 * @param errorPlaylistId the ID of the playlist being saved or expanded
	 */
	private void broadcastError(String errorFilename, String errorPlaylistId) {

		Intent broadcast = new Intent();

		broadcast.setAction(Radio245738_PlaylistManager.this
				.getActionPrefix() + "broadcast.ERROR");

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status the caller set just before this call.
		broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", 
				status.name());

		if (errorFilename != null) {
			broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", 
					errorFilename);
		}

		if (errorPlaylistId != null) {
			broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", 
					errorPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check whether playlist manager is currently expanding a playlist.
	 * 
	 * @return true if playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the most recently set status.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether playlist manager is currently loading or expanding a playlist.
	 * 
	 * @return true if playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether playlist manager is currently saving or expanding a playlist.
	 * 
	 * @return true if playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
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

			boolean cancelled = false;
			
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String assetFilename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent carry 0, meaning no limit. Other callers get one
				// day unless they pass a value.
				final long maxAgeMillisecs = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (assetFilename == null || "".equals(assetFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(assetFilename, null);
					
				} else {
					final Playlist p = loadPlaylist(assetFilename, maxAgeMillisecs);

					// Cancellation can come from the service flag set in onStartCommand, from the
					// loader, or from the expander.
					cancelled = this.cancelled 
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled());

					if (!cancelled) {

						if (p != null) {

							if (p != null) {
								
								Intent 
								broadcast = new Intent();

								broadcast.setAction(Radio245738_PlaylistManager.this
										.getActionPrefix() + "broadcast.PLAYLIST_LOADED");

								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is replaced before the broadcast goes out.
								setCurrentPlaylist(p);
								
								broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
										assetFilename);
								broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", 
										p.id);

								broadcastManager.sendBroadcast(broadcast);
							}

						} else {
							
							Intent 
							broadcast = new Intent();

							broadcast.setAction(Radio245738_PlaylistManager.this
									.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// This is whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS",
									status.name());
							broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
									assetFilename);

							broadcastManager.sendBroadcast(broadcast);

						}

					}

					// Cancellation overrides any status set while loading.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(assetFilename, null);
					}

				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = getCurrentPlaylist();

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = p.id; 
				
				// Resource array IDs default to 0, which is not a valid resource ID, so
				// getStringArray below throws if an extra is absent.
				int assetFilenames = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titles = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0); 
				int descriptions = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int imageFilenames = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String assetFilename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME"); 
				// A null filename still passes this check. savePlaylist then reports ERROR_SAVING.
				final boolean update = intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(assetFilename);

				cancelled = this.cancelled;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					p = null;
					return;

				} else if (p != null) {
					
					playlistId = p.id;

					final Resources resources = getResources();
					
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(p.id, p.name);

						if (this.expander != null) {
							final String[] assetFilenames2 = resources.getStringArray(assetFilenames);
							final String[] titles2 = resources.getStringArray(titles);
							final String[] descriptions2 = resources.getStringArray(descriptions);
							final String[] imageFilenames2 = resources.getStringArray(imageFilenames);

							expander.author = p.author;
							expander.description = p.description;
							expander.category = p.category;
							expander.copyright = p.copyright;

							p = expander.
									expand(assetFilenames2, titles2, descriptions2, imageFilenames2).
									build()
									;
						} else {
							
							p = null;
							
						}

					} else {
						
						p = null;
						
					}

				}

				// This is checked again after building, because a cancel can arrive while tracks
				// are being added.
				cancelled = expander != null && expander.isCancelled();

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					
					if (p != null) {
						
						Intent 
						broadcast = new Intent();

						broadcast.setAction(Radio245738_PlaylistManager.this
								.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(p);
						
						broadcast.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", 
								p.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					// The save happens only after the EXPANDED broadcast has been sent.
					if (update) {
						savePlaylist(p, assetFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String assetFilename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME"); 

				savePlaylist(p, assetFilename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so this reaches a
		// job that is already running. The CANCEL intent is still queued by super and is ignored
		// in onHandleIntent.
		if (intent != null && 
				(getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}


}
