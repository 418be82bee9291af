/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * updates the in-memory status and also writes it to SharedPreferences, so other components can
 * poll it with readStatus, isLoading, isExpanding or isSaving. The latest playlist is kept in a
 * static field: a load fills it, an expand reads it and replaces it, and a save writes it out.
 * Cancel requests are handled in onStartCommand on the main thread. There they set flags that the
 * worker checks between steps.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.beldanix.show.de.piolin.radio.Playlist.PlaylistExpander;
import com.beldanix.show.de.piolin.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio245737_PlaylistManager extends IntentService
{
	private LocalBroadcastManager	broadcastManager;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile to
	 * make the write visible there.
	 */
	private volatile boolean		cancelled;
	/**
	 * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
	 */
	private static final String	PACKAGE_BASE				= "com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager";
	private static final String	ACTION_BASE					= "com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.";
	/**
	 * Extras use this prefix, which differs from ACTION_BASE, so receivers must use the EXTRA_
	 * constants rather than build keys from getActionPrefix.
	 */
	private static final String	PLAYLIST_MANAGER_STRING_BASE = "com.beldanix.show.de.piolin.radio.PlaylistManager.";

	public static final String	ACTION_LOAD					= ACTION_BASE + "action.LOAD";
	public static final String	ACTION_EXPAND				= ACTION_BASE + "action.EXPAND";
	public static final String	ACTION_SAVE					= ACTION_BASE + "action.SAVE";
	public static final String	ACTION_CANCEL				= ACTION_BASE + "action.CANCEL";

	public static final String	BROADCAST_PLAYLIST_LOADED	= ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED	= ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED	= ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR				= ACTION_BASE + "broadcast.ERROR";

	public static final String	EXTRA_FILENAME				= PLAYLIST_MANAGER_STRING_BASE + "extra.FILENAME";
	public static final String	EXTRA_STATUS				= PLAYLIST_MANAGER_STRING_BASE + "extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_STRING_BASE + "extra.PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS		= PLAYLIST_MANAGER_STRING_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID			= PLAYLIST_MANAGER_STRING_BASE + "extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= PLAYLIST_MANAGER_STRING_BASE + "extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= PLAYLIST_MANAGER_STRING_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= PLAYLIST_MANAGER_STRING_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= PLAYLIST_MANAGER_STRING_BASE + "extra.SAVE_AFTER_EXPANDING";

	private static final String	KEY_STATUS					= "STATUS";

	// -- one day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static so the playlist outlives each service instance that IntentService stops when its
	 * queue empties, and so package code can read it through getCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist				= null;

	/**
	 * Volatile like status, because onStartCommand and onDestroy read these on the main thread
	 * while the worker replaces them.
	 */
	private volatile PlaylistLoader	playlistFile				= null;
	private volatile PlaylistExpander	playlistExpander		= null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The returned prefix ends with a dot, so appending "broadcast.ERROR" yields BROADCAST_ERROR.
	 */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	public Radio245737_PlaylistManager()
	{
		super("Radio245737_PlaylistManager");
	}

	/**
	 * Dispatches on the action. Every failure path sets the status before calling broadcastError,
	 * because the broadcast copies the current status into EXTRA_STATUS.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
		{
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a file older than one day counts as stale.
			// createLoadIntent passes 0 instead, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			Playlist newPlaylist = null;

			if ((null == filename) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			newPlaylist = loadPlaylist(filename, maxAge);
			// A load that finished is still reported as CANCELLED_LOADING if any of the three
			// cancel signals is set, and the result is discarded.
			if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// EXTRA_STATUS here carries whatever status loadPlaylist left, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (newPlaylist == null)
			{
				// -- broadcast that the playlist was not loaded
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else
			{
				// -- broadcast the loaded playlist
				if (newPlaylist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// -- update our copy as well
					setCurrentPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					// The id, not the playlist itself, is broadcast. Receivers fetch the playlist
					// through getCurrentPlaylist, which was updated just before.
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			return;
		} else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist left by an earlier load or expand. Without one it fails
			// at once with ERROR_EXPANDING.
			final Playlist playlist = getCurrentPlaylist();

			if (null == playlist)
			{
				// bad mojo, signal an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;

			Playlist newPlaylist = null;
			Playlist playlistToExpand = null;

			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;

			// Each id defaults to 0, and all four are passed to getStringArray, so callers must
			// supply every array resource.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces saving off. A null filename passes through, and
			// savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = ("".equals(filename) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Checked before any work starts, so a cancel that arrives while a load is still
			// queued also skips the expand.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else
			{
				final Resources resources = getResources();
				if (null != resources)
				{
					// Stored in the field rather than a local so that onStartCommand and onDestroy
					// can cancel it while expand runs.
					playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
					if (null != playlistExpander)
					{
						playlistToExpand = playlist;

						// -- looks like the expand is worth trying
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expander starts from the old playlist's id and name. These lines
						// carry over the remaining metadata so the rebuilt playlist keeps it.
						playlistExpander.version = playlistToExpand.version;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.location = playlistToExpand.location;

						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// The expander is checked because cancel() may have been called on it while expand
			// or build was running.
			if ((playlistExpander != null) && (playlistExpander.isCancelled()))
			{
				// -- the cancel flag must have been set midway
				// through the expansion
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the new playlist before listeners get the broadcast.
				AudioService.onPlaylistExpanded(newPlaylist);

				// -- broadcast the expanded playlist
				if (newPlaylist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// -- update our local copy as well
					setCurrentPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving runs after the expanded broadcast, so listeners may see EXPANDED before
				// SAVING, SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(newPlaylist, filename);
				}
			} else
			{
				// bad mojo, signal an error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			return;
		} else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist the last load or expand left. If there is none, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action))
		{
			// -- don't do anything here yet
			// -- the cancellation action will be taken by
			// onStartCommand()
			return;
		}
		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still passed to super, and onHandleIntent returns
	 * without action when it reaches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/*
		     * This is the only interception point for cancel commands that can
		     * be used to interrupt a lengthy expansion or save/load operation.
		     */
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// set the cancelled flag
			cancelled = true;

			if (null != playlistFile)
			{
				// The loader is cancelled by setting its state directly. The worker then sees it
				// through isCancelled.
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != playlistExpander)
			{
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels anything still pending or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	     * Creates an intent that loads the given playlist file without an age
	     * limit.
	     */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent names this class explicitly and has no data URI. A max age of 0 makes
		// loadPlaylist accept the file whatever its timestamp.
		final Intent createdIntent = new Intent(Radio245737_PlaylistManager.ACTION_LOAD, null,
				context, Radio245737_PlaylistManager.class);
		createdIntent.putExtra(Radio245737_PlaylistManager.EXTRA_FILENAME, filename);
		createdIntent.putExtra(Radio245737_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return createdIntent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist, or null with the reason left in status. A cancelled load returns null
	 * and leaves the status at LOADING, so the caller must check isCancelled to tell it apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		playlistFile = new PlaylistLoader();

		if (playlistFile == null)
		{
			return null;
		}

		try
		{
			// The clock is read before loading, so the age is measured from when the load started.
			final long nowMillisecs = System.currentTimeMillis();
			playlistFile.load(this, filename);

			if (playlistFile.isCancelled())
			{
				playlist = null;
			} else if (playlistFile.hasFailed())
			{
				playlist = null;
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} else
			{
				// Example: now 1,000,000,000 and timestamp 900,000,000 give an age of
				// 100,000,000. That is more than 86,400,000, so the file is STALE. A negative age
				// means the file is dated in the future.
				final long ageInMillisecs = nowMillisecs - playlistFile.timestamp;
				// -- file is too old or dated in the future
				if ((maxAge > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAge)))
				{
					playlist = null;
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else
				{
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh load notifies AudioService. A stale file returns early, before
					// this point.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException f)
		{
			playlist = null;
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e)
		{
			e.printStackTrace();
			playlist = null;
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		// errorStatus stays UNKNOWN on both success and cancellation, and then status is left as
		// set above.
		if (errorStatus != PlaylistStatus.UNKNOWN)
		{
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it writes
	 * through a new loader and broadcasts SAVED, or broadcasts an error if an IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		if ((null == playlist) || (null == filename) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save loader replaces any load loader in the field, so a later cancel or onDestroy
		// acts on this one.
		playlistFile = new PlaylistLoader(playlist);

		try
		{
			if (playlistFile == null)
			{
				return;
			}
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when nothing has been persisted yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PACKAGE_BASE,
				Context.MODE_PRIVATE);
		if ((null != settings) && (settings.contains(KEY_STATUS)))
		{
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each optional id is attached only when it is non-null, so receivers must check for the extra
	 * before using it.
	 */
	private void broadcastError(String filename, String playlistId)
	{

		// -- broadcast fault info for this error
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{

		// -- broadcast that the playlist was saved
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void persistStatus(final String key, final PlaylistStatus playlistStatus)
	{

		SharedPreferences settings = null;

		settings = getSharedPreferences(PACKAGE_BASE, Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Both copies must change together. The field feeds broadcasts, and the preference feeds
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled. Every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{

		// A loader is left alone while the status is SAVING. Otherwise a loader that is still
		// running or pending is marked CANCELLED, as is a pending or running expander.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending())))
			{
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
