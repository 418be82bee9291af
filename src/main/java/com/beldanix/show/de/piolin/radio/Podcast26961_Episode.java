/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download, cancel or delete it. onStart loads the playlist, shows the track at
 * trackIndex, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers. Playback
 * runs inside AudioService and is driven by start-service intents. The seek bar, time texts,
 * status line and menus are refreshed from the bound services and from broadcasts, each of which
 * is filtered to the file URI of the shown track. Each episode's resume position is stored in the
 * cache service through setItemSize, so a track can continue where it stopped.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26961_Episode extends AndromoActivity
{

	/**
	 * Gates the download entries in onPrepareOptionsMenu and in the context menu; updateMenuItems
	 * does not read it.
	 */
	private static boolean downloadsAllowed = true;
	
	/**
	 * Receives AudioService broadcasts for the filter built in onStart. It is an inner class, so
	 * it reads and changes the activity's fields directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The new state is applied only when the broadcast carries player type 2 (the value
			// this screen writes into the service), the playlist's current index is the shown
			// track, and the broadcast item matches that entry. Any other case means another track
			// or player owns playback, so the screen falls back to its idle look.
			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.beldanix.show.de.piolin.radio.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the STATE extra is
					// missing.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
					// Once playback starts, the playlist may have moved away from the shown track,
					// so the goto-current item is checked again.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) updateGotoMenu();
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILE");
				// Positions for any other file are dropped. isCurrentFile also rejects null and
				// empty names.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						// getSeekBar() has just filled the field lazily, so the field is non-null
						// here.
						Podcast26961_Episode.this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					// The position is stored as the item's "size" in the cache.
					// restoreSeekProgress and setupSeekBar read it back as the resume point.
					if (cacheService != null) cacheService.setItemSize(filename, position);
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen.
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local variable hides the field, so the comparison reaches the field through
				// the outer-class reference.
				int trackIndex = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new index only when that index differs
				// from the one already shown.
				if (trackIndex != Podcast26961_Episode.this.trackIndex) showTrack(trackIndex);
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}

	}

	/**
	 * The *Bound flags turn true in onServiceConnected. The *BindPending flags turn true when
	 * bindService is called and are cleared only in onStop. onStart binds only when both flags of
	 * a pair are false, and onStop unbinds when either one is true.
	 */
	private boolean audioBound, audioBindPending, cacheBound, cacheBindPending;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private View buttonsView;
	private ImageButton playButton, pauseButton;
	private TextView statusView, timeCurrentView, timeTotalView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * Position of the podcast list class inside one of the two class-name arrays, searched in
	 * onCreate. It is used only to look up a label in showTrack.
	 */
	int parentIndex = -1;
	/**
	 * Index of the shown item in playlist. It stays -1 until showTrack accepts an index, and is
	 * saved under "Track" in the instance state.
	 */
	private int trackIndex = -1;
	/**
	 * Replaced in onStart by the stored preference. The play button and context item 15 pass it to
	 * playTrack; context item 14 always passes STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity, so it posts to the activity's thread. The DELETED handler uses it
	 * to restore the status line after a delay.
	 */
	private final Handler handler = new Handler();
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * textColor is replaced by applyToolbarColor and tints the controls. toolbarColor holds the
	 * last palette swatch set in onToolbarSwatchReady.
	 */
	private int textColor = 0xDFFFFFFF, toolbarColor;
	/**
	 * With shareEnabled false, onCreateOptionsMenu removes the share item. timeBlinkOn is the
	 * phase flipped by the blinker on each tick.
	 */
	private boolean shareEnabled = false, timeBlinkOn;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, which is why
	 * every updater checks them for null first.
	 */
	private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Looks the bar up on first use and hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * An empty name never matches. This matters because getCurrentFileUrl() returns "" when no
	 * track is shown.
	 */
	private boolean isCurrentFile(String filename)
	{
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()));
	}

	/**
	 * True when the service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Also requires the service's own playlist to be on trackIndex. isCurrentTrack checks the
	 * local playlist's index instead.
	 */
	private boolean isCurrentPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	}

	/**
	 * After onServiceConnected adopts the service's playlist object, this local index follows the
	 * service.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True for every cache state except the four listed, for example NONE, ERROR or CANCELLED.
	 * False while the cache service is unbound.
	 */
	private boolean isDownloadable(String fileUrl)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState cacheState = cacheService.getItemState(fileUrl);
		return (cacheState != CacheItem.CacheState.QUEUED
		 && cacheState != CacheItem.CacheState.DOWNLOADING
		 && cacheState != CacheItem.CacheState.DOWNLOADED
		 && cacheState != CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloading(String fileUrl)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState cacheState = cacheService.getItemState(fileUrl);
		return (cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * onPrepareOptionsMenu and the context menu use this for their cancel entries. updateMenuItems
	 * uses isDownloading, which excludes QUEUED.
	 */
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (cacheService == null) return false;
		CacheItem.CacheState cacheState = cacheService.getItemState(fileUrl);
		return (cacheState == CacheItem.CacheState.QUEUED
		 || cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Recomputes the visibility of the download, cancel and delete items and calls
	 * supportInvalidateOptionsMenu only when one of them changed. Progress broadcasts call this
	 * for every update, and most of those change nothing. An invalidate leads to
	 * onPrepareOptionsMenu, which applies its own rules again, including downloadsAllowed and
	 * QUEUED.
	 */
	private void updateMenuItems()
	{
		boolean update = false;
		if (cacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadVisible;
			// Download and cancel can only appear for a remote item that is not yet cached.
			if (currentItem != null && currentItem.isRemote() && !cacheService.isItemCached(currentFileUrl)) downloadVisible = true;
			else downloadVisible = false;
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean visibleNow = (downloadVisible && isDownloadable(currentFileUrl));
				if (visible != visibleNow)
				{
					downloadItem.setVisible(visibleNow);
					update = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean visibleNow = (downloadVisible && isDownloading(currentFileUrl));
				if (visible != visibleNow)
				{
					cancelDownloadItem.setVisible(visibleNow);
					update = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete appears for a remote item that is already in the cache.
				boolean visibleNow = (currentItem != null && currentItem.isRemote() && cacheService.isItemCached(getCurrentFileUrl()));
				if (visible != visibleNow)
				{
					deleteItem.setVisible(visibleNow);
					update = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist, all three items are hidden.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					update = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					update = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					update = true;
				}
			}
		}
		if (update) supportInvalidateOptionsMenu();
	}

	/**
	 * Shows "go to current" when the service is playing this playlist on a different index. For
	 * example, with the service on track 3 and the screen on track 1 the item is shown; on track 3
	 * it is hidden.
	 */
	private void updateGotoMenu()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean visibleNow = (audioService != null && trackIndex != -1
				&& isPlaylistActive() && !isCurrentTrack());
			if (visible != visibleNow)
			{
				gotoCurrentItem.setVisible(visibleNow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts and applies only those whose FROM_URI equals the shown
	 * track's file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					long totalRead = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.PROGRESS_BYTES", 0L),
						totalSize = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows "x of y" and a progress bar. Otherwise
					// only the bytes read so far are shown.
					if (totalSize > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, totalRead, totalSize,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							int progress, max;
							// Both counts are converted with TimeFormatter.toKilobytes before they
							// reach the int-based ProgressBar.
							progress = TimeFormatter.toKilobytes(totalRead);
							max = TimeFormatter.toKilobytes(totalSize);
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max, so a finished
							// download leaves no bar behind.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText(TimeFormatter.formatSize(context, totalRead,
							context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
					// A message supplied by the downloader is preferred over the generic ERROR
					// label.
					if (errorMessage != null && errorMessage.length() > 0)
						 setStatusText(context.getString(R.string.error_message, errorMessage));
					else updateStatus(CacheItem.CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}

	/**
	 * Receives AudioCacheService broadcasts. Apart from LOADED, each branch acts only when the URI
	 * matches the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
				// Only the two cache files this screen selects and merges in onStart and
				// onServiceConnected trigger a menu refresh, because cached states may have
				// changed after loading.
				if (filename != null
				 && (filename.equals("audio_cache.dat")
				 || filename.equals("Podcast26961_cache.dat")))
					updateMenuItems();
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					updateMenuItems();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheItem.CacheState.DOWNLOADED);
					// Marks the item DOWNLOADED in the cache. When the audio service is bound, its
					// current position is stored as well, so the downloaded file resumes there. A
					// value of -1 stands for "no service to ask".
					if (cacheService != null && playlist != null)
					{
						int seekPosition;
						if (audioService != null)
							seekPosition = audioService.getPosition();
						else
							seekPosition = -1;
						if (seekPosition != -1)
						{
							cacheService.setItemSizeAndState(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// The deleted notice replaces the status line, and 4.5 seconds later the
					// normal status is rebuilt.
					setStatusText(context.getString(R.string.status_deleted));
					// The handler field is final and set at construction, so this check always
					// passes.
					if (Podcast26961_Episode.this.handler != null)
					{
						// Show the regular status again after a short while.
						Podcast26961_Episode.this.handler.postDelayed(new Runnable() {
							// This may run after onStop has cleared both services, so each service
							// is checked for null before use. Playing or paused in the service
							// wins over the stored cache state.
							@Override
							public void run() {
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatus(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										updateStatus(CacheItem.CacheState.PAUSED);
									else if (cacheService != null)
										updateStatus(cacheService.getItemState(getCurrentFileUrl()));
								}
								else if (cacheService != null)
								{
									updateStatus(cacheService.getItemState(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown whether or not the delayed refresh was posted.
					Toast.makeText(Podcast26961_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					updateStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						 setStatusText(context.getString(R.string.error_message, errorMessage));
					else updateStatus(CacheItem.CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
				{
					String statusString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATUS");
					if (statusString != null)
					{
						// valueOf throws for a status name that is not a CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						updateStatus(status);
						updateMenuItems();
					}
				}
			}
		}

	}

	/**
	 * Plays the shown track with the player type from preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}
	final class PauseClickListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * updatePlayPauseButtons swaps these two listeners on the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick shows or hides the current time and then flips the flag. timeBlinkOn starts false,
	 * so the first tick hides the text and the next shows it. stopTimeBlink forces the text
	 * visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public void run() {if (timeCurrentView != null) {
			timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
			timeBlinkOn = !timeBlinkOn;
		}}
	});

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceRef is read through get(). When it yields null, no flag is set and nothing
			// else happens.
			Podcast26961_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (Podcast26961_Episode.this.audioService == null) return;
			Podcast26961_Episode.this.audioBound = true;
			setupSeekBar();
			// With a local playlist there are four cases. If the service is empty, it receives
			// ours. If it holds the same playlist, ours is replaced by its instance so both share
			// one current index. If it holds a different playlist that is not preparing, playing
			// or paused, it receives ours. If the other playlist is active, it is left alone.
			if (playlist != null)
			{
				Playlist playlistCopy = audioService.getPlaylist();
				if (playlistCopy == null || playlistCopy.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSameAs(playlistCopy))
					{
						playlist = playlistCopy;
					}
					else if (playlistCopy.playbackState != AudioService.PlaybackState.Preparing
					&& playlistCopy.playbackState != AudioService.PlaybackState.Playing
					&& playlistCopy.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto, download and delete items depend on the service that was just bound,
				// so the menu is recomputed.
				supportInvalidateOptionsMenu();
				// When the service is paused on the shown track, the time display starts blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						{
							startTimeBlink();
						}
					}
				}
			}
			else
			{
				// With no local playlist, the service's playlist is adopted only if it was set
				// with player type 2 and its owner matches this class, either by full name or by
				// containing ownerName.
				Playlist playlistCopy = audioService.getPlaylist();
				if (playlistCopy != null && playlistCopy.size() > 0)
				{
					if (audioService.playerType == 2) {
						String myName = getClass().getName();
						if (myName.equals(playlistCopy.ownerClassName)
							 || myName.contains(playlistCopy.ownerName))
						{
							playlist = playlistCopy;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Podcast26961_Episode.this.audioBound = false;
			Podcast26961_Episode.this.audioService = null;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// cacheBound is set before the null check, so onStop unbinds even when the reference
			// came back null.
			Podcast26961_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Podcast26961_Episode.this.cacheBound = true;
			if (cacheService != null)
			{
				// Selects the shared cache file and then merges this podcast's own cache file into
				// it.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast26961_cache.dat");
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// The service reports positions itself for the track it is playing, so the
						// saved position is restored only when that is not the shown track.
						updateStatusFor(currentItem.uri);
						// The service reports the position itself for the track it is playing.
						if (audioService == null || !(playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex))
							restoreSeekProgress(currentItem.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Podcast26961_Episode.this.cacheBound = false;
			Podcast26961_Episode.this.cacheService = null;
		}

	};

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String fileUrl)
	{
		if (cacheService != null)
			return cacheService.getItemState(fileUrl);
		else
			return CacheItem.CacheState.NONE;
	}

	/**
	 * Maps NONE to the given default, so a track with no cache entry still shows PLAYING or
	 * STOPPED. A PAUSED or PLAYING entry follows the service: it takes the default, as the podcast
	 * list's CacheSyncTask has it.
	 */
	private CacheItem.CacheState getCacheStateOr(String fileUrl, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (cacheService != null) cacheState = cacheService.getItemState(fileUrl);
		// A stored PAUSED or PLAYING is written back as the default. For example, a stored PAUSED
		// called with STOPPED is saved as STOPPED and STOPPED is returned. cacheService cannot be
		// null in that branch, because those states only come from the service.
		if (cacheState == CacheItem.CacheState.PAUSED || cacheState == CacheItem.CacheState.PLAYING)
			cacheService.setItemState(fileUrl, cacheState = defaultState);
		if (cacheState == CacheItem.CacheState.NONE)
			return defaultState;
		else
			return cacheState;
	}

	/**
	 * The bar's progress becomes the SEEK_TO of a play intent. It is 0 when the bar is missing.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null) return getSeekBar().getProgress();
		else return 0;
	}

	/**
	 * Shows the item at trackIndex. An index for which getItem returns null changes nothing, and
	 * trackIndex keeps its old value. The track text is 1-based: index 0 of a 5-item list passes 1
	 * and 5 to R.string.x_of_y. After the texts, the status, download bar, saved position,
	 * duration, menus and service state are brought in line with the new track.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				this.trackIndex = trackIndex;
				String
					title = currentItem.title,
					text = currentItem.description;
				String date = "";
				if (currentItem.pubDate != null && currentItem.pubDate.length() > 0)
				{
					// A date that DateParser cannot read is shown as the raw pubDate string.
					Date d = DateParser.parse(currentItem.pubDate);
					Date now = new Date();
					if (d != null)
					{
						// Formats the date relative to now with minute resolution, with
						// abbreviated units and month names.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = currentItem.pubDate;
					}
				}
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) titleTextView.setText(title);
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null) trackTextView.setVisibility(View.GONE);
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
					descriptionTextView.setText(text != null ? text : getString(R.string.no_description));
				String artistText = (currentItem.artist != null) ? currentItem.artist : "";
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistDividerView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0)
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistDividerView != null) artistDividerView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistDividerView != null) artistDividerView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				updateStatusFor(currentItem.uri);
				// The download bar stays only while this file is downloading.
				if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				// Restores the saved resume position from the cache before the duration is
				// applied.
				restoreSeekProgress(currentItem.uri);
				int duration = currentItem.duration;
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(duration));
					if (getSeekBar() != null)
					{
						// duration is in seconds and the bar counts milliseconds. For example,
						// 1800 s gives a max of 1,800,000, matching the positions reported by the
						// service.
						seekBar.setMax(duration * 1000);
					}
				}
				updateGotoMenu();
				updateMenuItems();
				// Applies the service's current state to the buttons, status and blinking.
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppLabels.getLabel(this, parentIndex)).append(")");
			}
		}
	}

	/**
	 * Acts only while the service is on the shown track. The cache is marked PAUSED first, then
	 * the PAUSE intent goes to the service through startService.
	 */
	private void pausePlayback()
	{
		if (isCurrentPlaying())
		{
			if (cacheService != null) cacheService.setItemState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			Intent pauseIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the container does the same as the
	 * visible button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (this.playButton != null) this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (this.pauseButton != null) this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called on pause, both from broadcasts and from onServiceConnected.
	 */
	private void startTimeBlink()
	{
		if (blinker != null) blinker.start();
	}

	/**
	 * Does nothing while timeCurrentView has not been looked up.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the bar up on first use. onStop clears the field, so the bar is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Always looks the bar up again. When the service is prepared on the shown track, duration and
	 * position come live from the service and positionUpdater is scheduled while it plays.
	 * Otherwise the saved position comes from the cache. The listener installed here handles user
	 * drags, and the buttons are then set from the service.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			int position;
			// A missing local playlist counts as no match, which keeps the service's playlist from
			// being compared with null.
			boolean trackMatch = ((playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false)
				&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
			String text;
			if (audioService.isPrepared() && trackMatch)
			{
				// Max and positions from the service are in the same unit, so progress can be set
				// directly.
				seekBar.setMax(audioService.getDuration());
				position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					text = TimeFormatter.format(position); 
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					text = TimeFormatter.format(duration);
				}
				else
				{
					text = "0:00";
				}
				setTotalTimeText(text);
				if (audioService.isPlaying())
				{
					// positionUpdater reschedules itself every second while playback continues.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem = null;
				if (playlist != null)
					currentItem = playlist.getItem(trackIndex);
				if (cacheService != null && currentItem != null)
				{
					position = cacheService.getItemSize(currentItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser filters out the setProgress calls made by the receivers and the
					// updater, so those never loop back into seekTo.
					if (fromUser && audioService != null) {
						if (playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& audioService.getPlaylist().getCurrentIndex() == trackIndex) {
							// Seeks the service only when it is on the shown track. The position
							// is saved either way, so a later play starts from the dragged point.
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
						if (cacheService != null)
						{
							cacheService.setItemSize(getCurrentFileUrl(), progress);
						}
					}
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying() && trackMatch);
		}
	}

	/**
	 * Looks the view up on first use; a missing view is skipped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Refreshes position and time once a second while the service plays the shown track. When the
	 * service is paused, one last update is made and the chain stops. onStop clears seekBar, which
	 * ends the chain on its next run. A new chain starts from setupSeekBar.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null
				&& (audioService.isPlaying() || audioService.isPaused()))
			{
				// A different playlist or track leaves the bar untouched, but the chain still
				// continues while the service plays.
				if ((playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
				{
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	/**
	 * Looks the status view up on first use; a missing view is skipped.
	 */
	private void setStatusText(String statusText)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) statusView.setText(statusText);
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatusFor(String fileUrl)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cacheState = cacheService.getItemState(fileUrl);
			updateStatus(cacheState);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label from getLabel.
	 */
	private void updateStatus(CacheItem.CacheState cacheState)
	{
		String statusText;
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			if (cacheState != CacheItem.CacheState.STOPPED
				&& cacheState != CacheItem.CacheState.READY)
			{
				statusText = cacheState.getLabel(this);
			}
			else
			{
				statusText = "";
			}
			statusView.setText(statusText);
		}
	}

	/**
	 * A color of -1 means none was given, so the primary color of the toolbar theme is used. When
	 * that theme attribute resolves to 0, the previous textColor is kept. SRC_IN paints the icons'
	 * shapes fully in the color.
	 */
	private void applyToolbarColor(int color)
	{
		// -1 means no color was given: take it from the toolbar theme.
		if (color != -1)
		{
			textColor = color;
		}
		else
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				textColor = color;
			}
		}
		ImageView playView, pauseView;
		playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(textColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * A swatch of -1 leaves the backgrounds unchanged. The text color is passed on even when it is
	 * -1, which sends applyToolbarColor to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout playLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playLayout != null) playLayout.setBackgroundColor(toolbarColor);
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	/**
	 * The service is always started, so it keeps running after the screen unbinds. When already
	 * bound, onServiceConnected will not fire again, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Hands the playlist to the service with auto-play on, then picks a path. Local files and
	 * assets play directly. Resources and non-remote items do nothing. A remote item needs the
	 * cache service: if cached, it plays; with STREAM it streams; otherwise it is downloaded with
	 * a pending intent that plays it when the download is done.
	 */
	private void playTrack(PlayerType type)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			// getItem can return null even for an index that passed isValidIndex.
			if (currentItem == null) return;
			if (!currentItem.isLocalFile() && !currentItem.isAsset())
			{
				if (currentItem.isResource() || !currentItem.isRemote()) return;
				if (cacheService == null)
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				if (cacheService.isItemCached(currentItem.uri))
				{
					Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_TO", seekPosition);
					// The resume position is saved before the play intent is sent.
					cacheService.setItemSize(currentItem.uri, seekPosition);
					// A first status shown before the service answers. The next STATE_CHANGED
					// broadcast replaces it.
					updateStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
						? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAudioService(playIntent);
					return;
				}
				// Any other player type falls through to the download path below.
				if (type == PlayerType.STREAM)
				{
					Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_TO", seekPosition);
					cacheService.setItemSize(currentItem.uri, seekPosition);
					updateStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
						? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAudioService(playIntent);
					return;
				}
				// Not cached and not streaming: download it first; the cache service plays it when done.
				if (isDownloadable(currentItem.uri))
				{
					String fileUrl = currentItem.uri;
					if (fileUrl != null && fileUrl.length() > 0)
					{
						if (StorageUtils.isExternalStorageAvailable())
						{
							cacheService.setItemSize(currentItem.uri, getSeekPosition());
							// The pending intent gets a fresh request code from
							// RequestCodes.next().
							if (!cacheService.downloadFile(fileUrl, false, true, Podcast26961.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next())))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							// Returns once storage is available, whether or not the download
							// started. Only the toast differs.
							return;
						}
						// Reached when external storage is unavailable, and nothing is downloaded.
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_TO", seekPosition);
				if (cacheService != null) cacheService.setItemSize(currentItem.uri, seekPosition);
				updateStatus(CacheItem.CacheState.PLAYING);
				startAudioService(playIntent);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Takes the new intent and the shared playlist. A TRACK_INDEX of -1 or a missing one keeps the
	 * shown track.
	 */
	@Override
	public void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			Playlist playlistCopy = Podcast26961_PlaylistManager.getPlaylist();
			if (playlistCopy != null)
			{
				playlist = playlistCopy;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * onCreate reads this back under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only positive saved positions are applied. A 0 leaves the bar as it is.
	 */
	private void restoreSeekProgress(String fileUrl)
	{
		if (cacheService != null)
		{
			int position = cacheService.getItemSize(fileUrl);
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every URI comparison in the
	 * receivers rejects "".
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) return currentItem.uri;
		}
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast26961_activity_title);
		// Inflates the controls layout into the stub. NO_ID keeps the inflated root's own id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		// Searches the two class-name arrays in order for the entry that, prefixed with the
		// package name and a dot, equals the fixed class name. The search stops at the first hit.
		// The index is the position within whichever array matched; for example, a hit at entry 3
		// of the first array gives 3.
		if (parentIndex == -1) {
			int array[] = {R.array.activity_000_classes, R.array.hidden_activity_classes};
			int i, j;
			String fullClassName = "com.beldanix.show.de.piolin.radio.Podcast26961";
			for (j = 0; j < 2; j++) {
				String[] classNames = getResources().getStringArray(array[j]);
				String packageName = getPackageName() + ".";
				for (i = 0; i < classNames.length; i++) {
					if (fullClassName.equals(packageName + classNames[i])) {
						parentIndex = i;
						break;
					}
				}
				if (parentIndex != -1)
					break;
			}
		}
		// While playlist is still null here, the showTrack calls below are skipped and onStart
		// shows the track from trackIndex or from the intent.
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26961_PlaylistManager.getPlaylist(); 
				showTrack(trackIndex);
			}
		}
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Sets the initial colors from the toolbar theme; onToolbarSwatchReady may replace them
		// later.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The save is requested before unbinding, while cacheService still refers to the bound
		// service.
		AudioCacheService.requestSave(this, cacheService);
		if (audioBound || audioBindPending)
		{
			// Clearing the fields right after unbinding keeps later code from using the old
			// service. onServiceDisconnected is not called for an unbind.
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Both views are looked up again after restart. A null seekBar also ends the
		// positionUpdater chain.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Shows the remembered track, or else the intent's TRACK_INDEX. Status and menus fill in
		// later from the service callbacks.
		if (playlist == null)
		{
			playlist = Podcast26961_PlaylistManager.getPlaylist();
		}
		if (playlist != null)
		{

			int trackIndex;

			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
		}
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is only bound here, not started, so a play intent is what starts it.
		if (!audioBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent startIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT.
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent startIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When the cache service is still bound, the same two cache files are selected and
			// merged again.
			if (cacheBound && cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast26961_cache.dat");
			}
		}
		// Each receiver is registered once per start. The null checks pair with the
		// unregister-and-clear steps in onStop.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Runs before the services connect, so the bar is looked up but no service data is applied
		// yet. onServiceConnected repeats this once bound.
		setupSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Playing refreshes the seek bar, which restarts the updater, stops blinking and takes its
	 * status from the cache with PLAYING as the default. Paused blinks. Stopped zeroes the
	 * position. Preparing shows "buffering" only for a remote item that is not cached.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			stopTimeBlink();
			updateStatus(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTimeBlink();
			updateStatus(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			stopTimeBlink();
			updateStatus(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTimeBlink();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isRemote()
					&& (cacheService == null || !cacheService.isItemCached(currentItem.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Applies the same state mapping as onPlaybackStateChanged, reading the state from the bound
	 * service instead of a broadcast. The buttons follow isPlaying() whichever track the service
	 * is on.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				stopTimeBlink();
				updateStatus(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopTimeBlink();
				updateStatus(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote()
						&& (cacheService == null || !cacheService.isItemCached(currentItem.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Zeroes the bar and the time text without touching the stored resume position.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so that updateMenuItems and updateGotoMenu can change them outside
		// onPrepareOptionsMenu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

			downloadItem = menu.findItem(R.id.download);
			cancelDownloadItem = menu.findItem(R.id.cancel_download);
			deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove the share item as it's not enabled
			menu.removeItem(R.id.share);
		}
		// Hands the inflater and menu on to the superclass's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every conditional item each time the menu is prepared. Goto needs an active
	 * playlist whose current index is neither -1 nor the shown one. Download and cancel also
	 * require downloadsAllowed, and cancel counts QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isActive && currentTrack != -1 && currentTrack != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadsAllowed && cacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (currentItem != null && currentItem.isRemote())
			{
				if (!cacheService.isItemCached(currentFileUrl))
				{
					downloadable = true;
				}
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && isDownloadable(currentFileUrl));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUrl));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isItemCached(getCurrentFileUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// When the cache service is unbound, the same request is sent as a DOWNLOAD intent
			// with AUTOPLAY false.
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.requestDownload(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			// Cancel acts only while the cache service is bound.
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
			}
			return true;
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
			}
			return true;
			case R.id.stop:
			{
				// STOP is sent only when the service holds this playlist.
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
			case R.id.rewind:
			{
				// Seeks the service to 0 and clears the saved position of the playlist's current
				// item, which may differ from the shown track. The bar is zeroed only when the
				// shown track is the one playing.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setItemSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
			// Builds "title (artist, album, date) uri", leaving out any missing part. For example,
			// title "Ep 1" with artist "A", no album and a parseable date gives "Ep 1 (A, <date>)
			// <uri>". Without a playlist, the activity title is shared instead. With a playlist
			// but no item at trackIndex, the shared text is empty.
			case R.id.share:
			{
				String title = getTitle().toString();
				String playingTrack = "";
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String text = currentItem.title;
						boolean artistSet = false, albumSet = false, dateSet = false;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.pubDate;
						if (artist != null && artist.length() > 0)
							artistSet = true;
						if (album != null && album.length() > 0)
							albumSet = true;
						if (date != null && date.length() > 0)
							dateSet = true;
						if (artistSet || albumSet || dateSet)
						{
							text += " (";
							if (artistSet)
							{
								text += artist;
								if (albumSet) text += ", " + album;
								if (dateSet)
								{
									Date posted = DateParser.parse(date);
									if (posted != null)
										text += ", " + DateUtils.formatDateTime(this, posted.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (albumSet)
							{
								text += album;
								if (dateSet)
								{
									Date posted = DateParser.parse(date);
									if (posted != null)
										text += ", " + DateUtils.formatDateTime(this, posted.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (dateSet)
							{
								Date posted = DateParser.parse(date);
								if (posted != null)
									text += DateUtils.formatDateTime(this, posted.getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
							}
							text += ")";
						}
						playingTrack = text + " ";
						playingTrack += currentItem.uri;
					}
					title = playingTrack;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, 
					getString(R.string.listening_to, title));
				startActivity(intent);
			}
			return true;
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// With no current index, a toast is shown instead of a jump.
					int currentTrack = this.playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						showTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the long-press menu from the cache and playback state. Each numeric id matches a case
	 * in onContextItemSelected: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
	 * 16 pause, 17 stop, 18 rewind, 19 delete. Only the header appears when the cache service or
	 * the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			// A remote item that is not cached can be downloaded, cancelled or streamed, as well
			// as paused or stopped.
			if (currentItem != null && currentItem.isRemote() && !cacheService.isItemCached(getCurrentFileUrl()))
			{
				if (downloadsAllowed && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheState cacheState = getCacheState(getCurrentFileUrl());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				if (cacheState != CacheItem.CacheState.STREAMING
					&& cacheState != CacheItem.CacheState.DOWNLOADING
					&& cacheState != CacheItem.CacheState.DOWNLOADED
					&& cacheState != CacheItem.CacheState.PLAYING
					&& cacheState != CacheItem.CacheState.PAUSED)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentPlaying() is true only with a bound service, so audioService is
				// dereferenced only in that case.
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				// With no service, isCurrentPlaying() is false, so the condition short-circuits
				// before audioService is touched and Play is always offered.
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered once the bar shows any position past 0.
			if (seekBar != null)
			{
				int position = seekBar.getProgress();
				if (position > 0)
				{
					addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (cacheService.isItemCached(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only when its id is not already in the menu, so the same id never appears
	 * twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int titleId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, titleId);
		}
	}

	/**
	 * Runs the action chosen from the long-press menu; the ids are those added in
	 * onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId())
		{
			case 14:
			{
				// Streams regardless of the player type preference.
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
			}
			return true;
			case 15:
			{
				playTrack(playerType);
				getActivityTitleForAnalytics();
			}
			return true;
			case 11:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem == null) return true;
					// The pending intent, under a fresh request code, plays the track once its
					// download is done. It goes either to the bound service or, in the intent,
					// with AUTOPLAY true.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent =
						Podcast26961.createPlayPendingIntent(Podcast26961_Episode.this, playlist, trackIndex, currentItem.title, requestCode);
					if (cacheService != null)
					{
						cacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
					}
					else
					{
						intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
			case 12:
			{
				if (cacheService != null)
				{
					cacheService.requestDownload(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			case 13:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
			}
			return true;
			case 19:
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
			}
			return true;
			case 16:
			{
				// Repeats the check that pausePlayback already makes.
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
			}
			return true;
			case 17:
			{
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			return true;
			case 18:
			{
				if (isPlaylistActive())
				{
					// The same rewind steps as the options item, including clearing the saved
					// position of the playlist's current item.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setItemSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

}
