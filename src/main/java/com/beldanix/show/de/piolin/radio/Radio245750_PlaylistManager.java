/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so the static isLoading,
 * isBusy and isExpanding checks can read it from other components through readStatus. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND starts from and SAVE
 * writes out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. A CANCEL intent is
 * acted on in onStartCommand before it reaches the worker queue, setting flags that the worker
 * checks once its loading or expanding returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * <p/>
 */
public class Radio245750_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service: set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Status of the request being handled, written on the worker thread by setStatus and read in
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared in this class, so any later LOAD or
	 * EXPAND handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save so that onStartCommand and onDestroy can mark the running
	 * loader as cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Set by EXPAND and kept afterwards, so a later LOAD also checks whether the expander from an
	 * earlier EXPAND was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Created in onCreate; every broadcast in this class relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio245750_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Radio245750_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request for the given file; the max age of 0 turns off the staleness check in
	 * loadPlaylist, so the file is used however old it is.
	 */
	static Intent newLoadIntent(Context context, String str_filename) {
		Intent localIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.LOAD", null, context,
				Radio245750_PlaylistManager.class);
		localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", str_filename);
		localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
	 * loader reports cancelled, no status is set here and LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist localPlaylist = null;
		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long l = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				if (!((this.fileLoader.isCancelled()) || (this.fileLoader.hasFailed()))) {
					long age = l - this.fileLoader.timestamp;
					// Example with a limit of 86,400,000 ms: a file stamped 90,000,000 ms before
					// the load has age 90,000,000 and is STALE; a timestamp later than now gives a
					// negative age and is also STALE; a limit of 0 or less skips the check.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						localPlaylist = this.fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(localPlaylist);
					}
				} else if (this.fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return localPlaylist;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none was stored; stored text
	 * that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
		PlaylistStatus storedStatus;
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(
				"com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
			storedStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", defaultStatus.name()));
		} else {
			storedStatus = defaultStatus;
		}
		return storedStatus;
	}

	/**
	 * Prefix shared by the action and broadcast names used in this class, but not by the extra
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist paramPlaylist) {
		currentPlaylist = paramPlaylist;
	}

	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * null or empty filename, or an IOException instead ends in ERROR_SAVING and an ERROR
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramString) {
		if ((paramPlaylist != null) && (paramString != null) && (!("".equals(paramString)))) {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.save(this, paramString);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(paramString);
				// Returning here keeps a successful save from reaching the error lines below.
				return;
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}

	/**
	 * The field is updated before persisting, so the status name sent by broadcastError matches
	 * the stored value.
	 */
	private void setStatus(PlaylistStatus paramStatus) {
		this.status = paramStatus;
		putStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(String paramString) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", paramString);
		this.broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * commit finishes the write before returning, so a readStatus made after setStatus returns
	 * sees the new value.
	 */
	private void putStatus(String paramString, PlaylistStatus paramStatus) {
		SharedPreferences localSharedPreferences = getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager", 0);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString(paramString, paramStatus.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the failing status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		boolean bool = false;
		if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
			bool = true;
		}
		return bool;
	}

	static boolean isLoading(ContextWrapper paramContextWrapper) {
		boolean bool = false;
		PlaylistStatus localStatus = readStatus(paramContextWrapper);
		// EXPANDING counts as loading as well as LOADING.
		if ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING)) {
			bool = true;
		}
		return bool;
	}

	static boolean isBusy(ContextWrapper paramContextWrapper) {
		boolean bool = false;
		PlaylistStatus localStatus = readStatus(paramContextWrapper);
		// SAVING and EXPANDING count as busy; LOADING does not.
		if ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING)) {
			bool = true;
		}
		return bool;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish; a running load is cancelled
		if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null)
				&& ((this.fileLoader.isRunning()) || (this.fileLoader.isPending()))) {
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, whose cancellation is skipped during SAVING, the expander is
		// cancelled whenever it is pending or running.
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the extras are read, so isLoading reports true while
				// loadPlaylist runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
				// When the extra is absent, files older than 86,400,000 ms (24 hours) count as
				// stale; newLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!("".equals(filename)))) {
					Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded if CANCEL arrived during the load.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((this.fileLoader != null) && (this.fileLoader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (localPlaylist != null) {
						if (localPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = localPlaylist;
							loadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
							this.broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds currentPlaylist from four string-array resources named by the
				// extras, copying the original's description, genre, author and image.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalId = original.id;
					// An extra that is left out stays 0, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING without a filename
					// leads to savePlaylist reporting ERROR_SAVING; an empty filename turns saving
					// off.
					boolean saveAfter = (!("".equals(filename)))
							&& (intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					boolean cancelReported = false;
					// A cancel that arrived before expansion began is reported here, and
					// cancelReported keeps the checks below from reporting it again.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						cancelReported = true;
					} else {
						if (original != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(original.id, original.name);
								if (this.expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArr = res.getStringArray(titlesResId);
									String[] descriptionsArr = res.getStringArray(descriptionsResId);
									String[] trackTypesArr = res.getStringArray(trackTypesResId);
									this.expander.description = original.description;
									this.expander.genre = original.genre;
									this.expander.author = original.author;
									this.expander.image = original.image;
									expanded = this.expander.expand(filesArray, titlesArr, descriptionsArr, trackTypesArr).build();
								}
							}
						}
					}
					if (cancelReported) {
						// already reported above
					} else if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the PLAYLIST_EXPANDED broadcast, so the status moves
						// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						// Reached when Resources was null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			} else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes currentPlaylist to the filename extra; a null currentPlaylist ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME"));
			} else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.CANCEL".equals(action)) { /* handled in onStartCommand */ }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier request; the CANCEL intent is still passed on and
		// reaches onHandleIntent, which ignores it.
		if ((intent != null) && ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
