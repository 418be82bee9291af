/*
 * Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService. Radio245724_PlaylistManager loads, expands and saves the list when it
 * receives intents. onStart binds the service and registers local receivers, and onStop saves,
 * unbinds and unregisters, so broadcasts update the views only between those two calls. The
 * playlist field is shared with the list adapter, and it is swapped with or handed to the
 * service's copy when isSameAs matches. Track info runs from a context menu choice through
 * progress dialog 3, a background loader and the trackInfo fields into dialog 2. Ringtone requests
 * pass through write-settings and storage permission steps.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for its own buttons and as the item-click and
 * context-menu listener for the list rows. refreshTrackList therefore passes this activity to
 * AudioListAdapter in several listener roles.
 */
public class Radio245724 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener
{
	/**
	 * Set when playerConnection connects and cleared only in onDestroy. Every handler that uses it
	 * checks for null first, because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Filled by cacheConnection. Context menu actions fall back to startService intents aimed at
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so all instances share one checker. isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private CacheConnectionHandle pendingTask;
	private Playlist playlist;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are present, either
	 * on connect or in refreshTrackList. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It decides whether the
	 * list comes from the manager (load, expand, save on stop, reload on restart) or is built
	 * directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
	 * that item.
	 */
	private boolean needsRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
	 * then shows it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is absent. It is saved
	 * in the bundle and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	static private boolean autoStartEnabled = true;
	private boolean configChanging;
	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Starting tint. applyThemeColors replaces it with the toolbar theme's primary color or the
	 * detected swatch color.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Index to play once service and playlist are ready. It comes from the "AutoPlayTrack" intent
	 * extra, and -1 means none; it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	int iconResId = -1;
	/**
	 * Holds the requested sound type: 1 for ringtone, 2 for notification, 3 for alarm. It is also
	 * used as the permission request code, and -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index that goes with pendingPermissionRequest. Both are set together and cleared
	 * together to -1 when the request finishes, is denied or is cancelled.
	 */
	private int pendingPermissionTrack = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected. An entry only works when its flag is true at both points.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a repeated onStart does not bind twice before the
	 * connection arrives. onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton, pauseButton, stopButton;

	// Save track info while dialog is showing to enable current track display to change
	boolean showingTrackInfo;
	/**
	 * Inflated once when dialog 2 is created. onPrepareDialog fills its fields, and
	 * onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;
	/**
	 * The item whose info is being fetched while dialog 3 shows. It is non-null only during a
	 * load, and it is saved as a parcelable so the load can resume after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it. Each completion path sets it back to null.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * The uri of the last live stream for which no listener stats were returned. Later requests
	 * for that same uri skip the network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog. It is saved with the bundle and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Local receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * The receivers are created and registered in onStart and unregistered and set to null in
	 * onStop. A null value therefore means not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * AudioServiceReceiver enables the view to be updated regularly with
	 * messages from the audio service to reflect the current position and other
	 * statistics about the service's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All broadcasts are dropped unless the service is playing this activity's playlist. This
		 * keeps another screen's playback from changing these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingThisPlaylist() == false) {

				// Current track is not ours, so ignore

			} else if("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or does not name a
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// A new track is loading. The title is refreshed from the service, the pause
					// button is shown, blinking stops, and position and time reset to 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						if(titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the position
						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						syncPlayerState();
						updatePlayButtons(true);
						if(titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// The pause button is swapped for play and the time field starts blinking.
					// Blinking continues until Preparing, Playing or Stopped stops it.
					case Paused:
						updatePlayButtons(false);
						if(titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						// seekBar is set to null in onStop, so it is looked up again here before
						// being reset.
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);

						if(titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text. That
						// text survives the stop, while a track name does not.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// The rows are rebuilt for every state change, so each row's playing indicator
				// follows the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();

			} else if("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {

				// Update the position in the view.

				if(seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when absent, which shows as the start
					// of the track.
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A stopped service that still shows a real title
				// gets "" instead, so an old station name does not linger after stop.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);

			} else if("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
				// The error text replaces the title and also becomes statusText through
				// setTrackTitle.
				String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A saved list was read. The new list is installed, synced with the service, shown and
			// saved again.
			if("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingThisList = false;
				// The list counts as playing when the service has no playlist yet or holds one
				// matching the current list. This is checked before the field is replaced.
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						isPlayingThisList = true;
					}
				}

				// Repeat is always reset to OFF. Shuffle comes from getPlaybackOrder, which still
				// reads the old playlist field at this point.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist audioPlaylist = Radio245724_PlaylistManager.getCurrentPlaylist();
				if(audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshTrackList, so the service's current index and state are
					// copied into the new list before the adapter shows it.
					syncServicePlaylist(playlist);

					refreshTrackList();
					savePlaylist();

					if(isPlayingThisList) {
						audioService.setPlaylist(playlist);
						// The service is switched to the new list only if it was playing the old
						// one, so another list's playback is left as it is.
						audioService.playerType = 3;
					}

					// This has to be called after refreshTrackList, so that
					// the new list is in place in the adapter.

					syncPlayerState();

					// After a reload the blinker was not running, so a paused player restarts it
					// here.
					if(audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the playlist is expanded from resources instead.
				expandPlaylist();
			} else if("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisList = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						isPlayingThisList = true;
					}
				}

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist audioPlaylist = Radio245724_PlaylistManager.getCurrentPlaylist();
				if(audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if(isPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			} else if("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the spinner. A STATUS value
				// that is not a PlaylistStatus name makes valueOf throw.
				String statusValue = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if(statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Binds the activity to AudioService. On connect it syncs the views, reconciles the two
	 * playlist copies and starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is obtained through the binder's serviceRef rather than by casting the
			// binder itself.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// When connected to the service, the current state and progress
			// must be communicated.

			syncPlayerState();

			if(audioService != null && isPlayingThisPlaylist()) {
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if(playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				// The service has nothing to play, so it receives this activity's list with
				// autoplay turned off.
				if(audioPlaylist == null || audioPlaylist.size() == 0) {

					// The audio service doesn't have a playlist yet, so
					// use ours.

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// If the audio service matches our playlist, use the
					// service's copy.

					if(playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// Begin playing if requested

				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at one shared data file, and this activity's cache file
			// is merged into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio245724_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A dropped connection also discards any pending task that depended on the cache
			// service.
			pendingTask = null;
		}
	};

	/**
	 * When audio is paused, the time field blinks to show that it is
	 * still active.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		// Each tick shows or hides the time field and then flips titleVisible, so successive ticks
		// alternate. It does nothing until currentTimeView has been looked up.
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	private boolean titleVisible = false;

	/**
	 * Updates the seek bar and the current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service reports playing. A pause or stop
		// therefore ends the loop without explicit removal.
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means no position is known. The field then shows 0:00,
					// while the bar receives the -1 as given.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Update while there is something to show
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if(position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					// Update while there is something to show
					if(audioService.isPlaying()) {
						// Without a seek bar, the next tick is posted on the time view instead, so
						// the time text keeps updating.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Respond to a click on a single item by starting playback of that item.
	 *
	 * @param  position  the index in the list of that item
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, for example RecyclerView.NO_POSITION (-1) from a row
		// that is being removed.
		if(position < 0) {
			return;
		}

		// Use the position of the click to start playback from there
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if(playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);

			// Fill in the header
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone service, so devices whose TelephonyManager
			// reports PHONE_TYPE_NONE never see it.
			if(ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int group = item.getGroupId();
		int position = item.getItemId();

		AudioItem audio = null;

		// An item id of -1 is not one of these row entries, so it goes to the superclass.
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		switch(group) {
			case 1: // ringtone
				if(ringtoneAllowed) {
					// The write-settings check comes before the storage permission step. Without
					// write access, requestWriteSettings asks first, and onActivityResult later
					// continues with requestSetAs.
					if(canWriteSettings()) {
						requestSetAs(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2: // notification sound
				if(notificationAllowed) {
					if(canWriteSettings()) {
						requestSetAs(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if(alarmAllowed) {
					if(canWriteSettings()) {
						requestSetAs(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: // share
				if(shareAllowed) {
					if(playlist != null) {
						audio = playlist.getItem(position);
						if(audio != null) {
							String text = describeItem(audio);
							// describeItem returns "" for an item with no title and no uri.
							// Sharing then falls back to "listening to" plus the app label.
							if(text.length() == 0) {
								text = getString(R.string.listening_to, AppLabels.getLabel(this, iconResId));
							}
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 19: // delete cached file
				if(playlist != null) {
					audio = playlist.getItem(position);
					if(audio != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(audio.uri);
						} else {
							// Without a bound cache service, the delete goes to AudioCacheService
							// as an intent carrying the track uri.
							Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
				}
				break;
			case 12: // download
				if(playlist != null) {
					audio = playlist.getItem(position);
					// Downloads are offered only for downloadable items that are not live streams.
					// Other items are ignored without any message.
					if(audio != null && audio.isDownloadable() && audio.type.isLiveStream() == false) {
						if(cacheService != null) {
							cacheService.requestDownload(audio.uri, false);
						} else {
							Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audio.uri);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel download
				if(playlist != null) {
					if(cacheService != null) {
						audio = playlist.getItem(position);
						if(audio != null) {
							cacheService.cancelDownload(audio.uri);
						}
					}
				}
				break;
			case 11: // download and play
				if(playlist != null) {
					audio = playlist.getItem(position);
					if(audio != null && audio.isDownloadable() && audio.type.isLiveStream() == false) {
						// Two request codes are taken from RequestCodes.next, one for the play
						// PendingIntent and one for the nested load intent, so the two pending
						// intents do not replace each other.
						int id = RequestCodes.next();
						Playlist audioPlaylist = playlist;
						String title = audio.title;

						Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
						if(audioPlaylist != null) {
							playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", audioPlaylist.id);
						}

						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245724_PlaylistManager.getPrefix());
						if(title != null && title.isEmpty() == false) {
							playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio245724_PlaylistManager.buildLoadIntent(this, "Radio245724_playlist.json");
						// The play intent carries a PendingIntent to reload the saved playlist,
						// which the service can use if it no longer holds this list when the
						// download finishes.
						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);

						if(pendingIntent != null) {
							if(cacheService != null) {
								// The cache service fires the play PendingIntent after the
								// download, so the track starts from the local copy.
								cacheService.downloadFile(audio.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audio.uri);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 14: // play from beginning
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				if(audioService != null && playlist != null) {
					// Pause and stop only act when the service is on this list and the row is its
					// current track. Other rows leave the player untouched.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if(audioService != null && playlist != null) {
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: // seek to start
				if(audioService != null && playlist != null) {
					boolean updateList = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The cached item size is reset to 0 whether or not this row is playing.
						// The list is redrawn only when something changed.
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						updateList = true;
					} else {
						if(cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
							updateList = true;
						}
					}

					if(updateList) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 6: // track info
				if(playlist != null) {
					audio = playlist.getItem(position);
					if(audio != null) {
						pendingTrackItem = audio;
						// Dialog 3 is the progress dialog. Its onPrepareDialog reads
						// pendingTrackItem, so the field must be set first.
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * After the user approves the ability to write the system settings, check
	 * if there is a file selected that needs to be updated.
	 *
	 * @param requestCode  the code of the request when starting the Activity
	 * @param resultCode  the result code set by the Activity
	 * @param data  any data returned from the Activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Code 50 is the write-settings screen opened by requestWriteSettings. If access is
			// now granted, the stored type and track continue to the storage permission step;
			// otherwise the pending request is dropped.
			case 50:
				if(canWriteSettings()) {
					if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						requestSetAs(pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if(v == null)
			return;

		int id = v.getId();
		// The service receives this list before the play action, so play starts here even if it
		// was playing another list. With no playlist the index defaults to 0.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// Next and previous go to the service only while it plays this list. Otherwise only
			// the local index moves and the rows are redrawn, with nothing sent to the player.
			if(isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE. Any other mode returned by getPlaybackOrder
			// is treated as not sequential and switches to SEQUENTIAL.
			if(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A null playlist or
			// repeat mode counts as OFF, so the first tap gives ONE_TRACK.
			switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called when the system has finished creating the activity.  Initialize
	 * all of the widgets used in this layout.
	 *
	 * @param savedInstanceState  If the activity is being re-initialized after
	 *     previously being shut down then this Bundle contains the data it most
	 *     recently supplied in onSaveInstanceState(Bundle).  <b><i>Note: Otherwise it is null.</i></b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager must exist before onStart, because that is where the
		// receivers are registered with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title bar to the name of this application
		setToolbarTitle(R.string.Radio245724_activity_title);

		// Fills the stub with the radio controls layout. An inflated id of -1 (View.NO_ID) leaves
		// the inflated root with the id from its own layout, and the stub is hidden if inflation
		// returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Respond to clicks on the main playback buttons
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Create a list adapter to manage playback of a list of tracks
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The recycler and its layout manager are required. Later code such as saveListPosition
		// and playTrack reads trackList and layoutManager without re-fetching them.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		Intent intent;
		boolean showingInfo = false;

		// Restores the dialog and status fields written by onSaveInstanceState, using the same
		// keys. A saved pendingTrackItem also counts as showing info, so dialog work resumes.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if(intent != null) {
			// A missing AutoPlayTrack extra gives -1, which means nothing plays automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its saved file if the file
		// is at most one day old (24*60*60*1000 = 86,400,000 ms). The age drops to 0 when an info
		// dialog is being restored.
		if(Radio245724_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio245724_track_types, R.array.Radio245724_track_files);
			if(playlistExpandable) {
				needsRefreshAction = true;

				long MILLISECS_DAY = 24 * 60 * 60 * 1000;
				long loadDeltaTime = MILLISECS_DAY;
				if(showingTrackInfo || showingInfo) {
					loadDeltaTime = 0;
				}

				loadPlaylist(loadDeltaTime);
			} else {
				// A non-expandable list is built directly from the file, title, description and
				// type arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio245724/radio_playlist_17";
				Playlist.PlaylistExpander expander = builder
					.withResources(this, R.array.Radio245724_track_files, R.array.Radio245724_track_titles, R.array.Radio245724_track_descriptions, R.array.Radio245724_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshTrackList();
			}
		} else {

			// The manager is already loading, so no new request is sent. The flags are computed
			// only on a fresh start, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio245724_track_types, R.array.Radio245724_track_files);
			}

			if(Radio245724_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Track volume with hardware volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take its colors from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// Progress dialog shown while track info loads. Cancelling it only acts when a loader
			// is running: the task is cancelled and the dialog removed, so the next showDialog(3)
			// builds it afresh.
			case 3: // getting track info
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2: // showing track info
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it
				// each time dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState no
							// longer restores a closed dialog.
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list is expandable. A spinner requested earlier
		// through progressWhenReady appears now that the item exists.
		if(needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the system is about to destroy the activity.  Release any
	 * pending track info request and the service reference.
	 */
	@Override
	public void onDestroy() {
		// The loader is cancelled and the item cleared, so a finishing task does not open dialogs
		// on a destroyed activity.
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.refresh: {
				// Saving the scroll position first lets restoreListPosition bring the list back
				// after the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.goto_current_track: {
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle choices return false, so the superclass also receives the item after the
				// mode is set.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.share: {

				AudioService service = audioService;
				String shareText = "";
				// The share text prefers the service's now-playing text, followed by the uri for a
				// remote track. For example, text "Song" and a remote uri give "listening to Song"
				// plus a space and the uri.
				if(service != null && service.hasTrack()) {

					String trackTitle = service.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = service.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if(playlist != null) {
					// Without a track in the service, the local current item is described instead.
					// If that is empty too, the fallback below uses the app label.
					if(playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();

						shareText = describeItem(currentItem);
					}
				}

				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, iconResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the playlist manager to expand the playlist again.
	 */
	private void expandPlaylist() {
		// Expand the list

		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245724_PlaylistManager.class);
		// A playlist with this id and the current modes is published as the manager's current list
		// before EXPAND is sent. The resource ids in the extras tell the manager what to expand,
		// and the result is saved.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio245724/radio_playlist_17";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio245724_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245724_track_files);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245724_track_titles);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245724_track_descriptions);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245724_track_types);

		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245724_playlist.json");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshItem();
	}

	/**
	 * Asks the playlist manager to load the saved playlist, if it is not
	 * older than the given age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager compares the saved file's age with MAX_AGE_MILLISECS. Its answer arrives as
		// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers an expansion.
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.action.LOAD", null, this, Radio245724_PlaylistManager.class);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245724_playlist.json");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the current list position
		saveListPosition();

		// Reset here, and set again by onRetainCustomNonConfigurationInstance when the activity is
		// kept through a configuration change.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
				// Dialog 2 is filled only while showingTrackInfo is set and the view exists, so a
				// stale showDialog(2) keeps its old contents.
				if(showingTrackInfo == false || trackInfoView == null) {
					return;
				}

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section follows one rule: heading, divider line and text are shown when the
				// value is non-empty and set to GONE otherwise. Null and "" are treated the same.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description is laid out.
						// Scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
				// pendingTrackItem is read once here. A null item falls through to the handler
				// post below, which closes the progress dialog.
				final AudioItem audioItem = pendingTrackItem;
				if(audioItem != null) {
					// For live streams, metadata is fetched only when the uri differs from
					// lastBadHtml. Otherwise the dialog is filled from ListenerStats.empty() with
					// no request at all.
					if(audioItem.type.isLiveStream()) {
						if(isNewBadHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;

							StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
								@Override
								public void onStatsLoaded(final ListenerStats download) {
									showTrackInfo(audioItem, download);
								}
							};

							// The task is stored in trackInfoLoader so a cancel can stop it. Its
							// result goes through showTrackInfo, which clears the loader and posts
							// the dialog switch.
							StreamInfoTask metadataTask = new StreamInfoTask(callback);
							trackInfoLoader = metadataTask;
							metadataTask.execute(audioItem.uri);
							break;
						} else {
							showTrackInfo(audioItem, ListenerStats.empty());
						}
						break;
					} else {
						pendingTrackItem = audioItem;

						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								// The callback clears the loader and item first and then posts to
								// the handler, so the dialog calls run on the thread that created
								// the handler.
								trackInfoLoader = null;
								final AudioItem item = pendingTrackItem;
								pendingTrackItem = null;
								if(handler != null && item != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);

											// Without metadata, the title and description come
											// from the playlist item and the other fields are
											// empty. A null metadata description also falls back
											// to the item's description.
											trackInfoTitle = metadata != null ? metadata.title : item.title;
											trackInfoAlbum = metadata != null ? metadata.album : "";
											trackInfoArtist = metadata != null ? metadata.artist : "";
											trackInfoYear = metadata != null ? metadata.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = metadata != null && metadata.description != null ? metadata.description : item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(2);
										}
									});
								}
							}
						};

						if(audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoLoader = assetTask;
							try {
								String path = audioItem.uri;
								String audioFolder = playlist != null ? playlist.audioFolder : null;
								// Asset paths are prefixed with the playlist's audio folder when
								// one is set. For example, folder "music" and uri "a.mp3" give
								// "music/a.mp3".
								String trackPath = audioFolder != null && "".equals(audioFolder) == false ? (audioFolder + "/" + path) : path;
								assetTask.execute(getAssets().openFd(trackPath));
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);

											trackInfoTitle = audioItem.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Tracks that are neither live streams nor assets are read by uri with
							// RemoteInfoTask.
							RemoteInfoTask trackInfoTask = new RemoteInfoTask(callback);
							trackInfoLoader = trackInfoTask;
							trackInfoTask.execute(audioItem.uri);
							break;
						}

						break;
					}
				}

				// Reached only when no item was pending. The progress dialog is removed and the
				// state is cleared, so no empty info dialog appears.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							pendingTrackItem = null;
							showingTrackInfo = false;
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// The request codes match ringtoneType from requestSetAs. An empty grantResults array,
			// as happens on cancel, does nothing.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending type and track are cleared after every result, granted or not, so one
		// request is never applied twice.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. An EXPANDED status expands again, and
		// SAVED loads the file if it is at most a day old (86,400,000 ms).
		if(playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Radio245724_PlaylistManager.loadStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	/**
	 * Restore any existing Bundle data.
	 *
	 * @param savedInstanceState the data most recently supplied in onSaveInstanceState(Bundle).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being kept through a configuration change. onPause resets the
		// flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save any Bundle data that needs to be restored when restoring this
	 * activity.
	 *
	 * @param outState  a Bundle that will contain the data to be restored
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key here must match the one read in onCreate, or the value comes back null, false
		// or 0.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while dialog 2 is showing.
		// Otherwise no offset is stored, and the next restore reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the audio service

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent asks for player type 3, and bindRequested prevents a second bind while
		// the first is still pending.
		if(serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and sets it to null,
		// so the next onStart registers it again.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs again here because the service may already be bound from an earlier start. Views
		// refetched after onStop then receive the current state.
		syncPlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when it came from the manager and no save is already running.
		if(playlistExpandable && Radio245724_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding on either flag also covers a bind that was requested but had not connected
		// yet.
		if(serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again. A null trackTitleView makes
		// the next syncPlayerState refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();

	}

	/**
	 * Order of precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch was found. The controls keep their background, and applyThemeColors
		// falls back to the theme.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlList = (LinearLayout) findViewById(R.id.music_controls);
			if(controlList != null) {
				controlList.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// just suppress the default implementation
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns the title of this particular activity for use by the analytics
	 * tracking mechanism, based on a string resource.
	 *
	 * @return The string for the title for use by the analytics tracking
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245724_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Saves the current list position and player state.
	 */
	private void saveListPosition()
	{
		// Records the first fully visible row, using 0 when none is, together with the playlist's
		// state name and current index. commit writes them at once.
		if(layoutManager != null) {
			// Get index of topmost completely visible item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if(preferences != null) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				if(prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);

					if(playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls the list back to the saved position.
	 */
	private void restoreListPosition() {
		// Assume top of list
		SharedPreferences preferences = getPreferences(0);
		// A missing value gives 0, so a first run starts at the top.
		if(preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A separate preference file from getPreferences. It holds the PLAYLIST_MODE and REPEAT_MODE
	 * values written by the mode setters.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * If there is a new playlist, make sure it is loaded into the adapter
	 * that backs the UI, and start any requested autoplay.
	 */
	private void refreshTrackList() {
		// The first call creates the adapter, with this activity in its listener roles. Later
		// calls only swap the playlist, so the adapter keeps its scroll and view state.
		if(trackList == null)
			return;

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if(adapter == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245724));
		} else {
			adapter = trackList.getAdapter();
			if(adapter != null) {
				AudioListAdapter myAdapter = (AudioListAdapter) adapter;
				if(myAdapter != null) {
					myAdapter.setPlaylist(playlist);
				}
			}
		}

		restoreListPosition();

		// Autoplay only starts when the player is stopped, or paused on another list. A paused
		// track from this list is not restarted.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed whether or not it played. Without a service it stays
				// set until onServiceConnected uses it.
				autoPlayTrack = -1;
			} else if(pendingAutoPlay) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The index is set before anything else, so even with no service the list marks the chosen row
	 * as current.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem currentItem = null;
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if(adapter != null) {
			AudioListAdapter myAdapter = (AudioListAdapter) adapter;
			currentItem = myAdapter != null ? (AudioItem) myAdapter.getItem(index) : null;
		}

		if(currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Call start service to play new track immediately
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// The cached title view is dropped so the next sync writes the new track's title.
			trackTitleView = null;

			// The play intent doubles as the bind intent when the service is not bound yet. Once
			// bound, the views are synced at once.
			if(serviceBound == false) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	/**
	 * Settings.System.canWrite exists from API level 23. Older levels are treated as already
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// ---------------------------------------------------------------------
	// Media Control
	// ---------------------------------------------------------------------

	/**
	 * Returns the name of the event associated with playing.
	 *
	 * @return  The event name.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gets the name of the given ringtone type.
	 *
	 * @param type    the ringtone type
	 * @return  A friendly name for the type
	 */
	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException.
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Shows the given text in the current time field.
	 *
	 * @param  timeString  the formatted time
	 */
	private void setCurrentTime(String timeString) {
		// The view is looked up lazily and the call does nothing if the layout lacks it. This lets
		// broadcasts arrive before or after onCreate.
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is stored even when the view is absent, so the text survives recreation through
	 * the bundle.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows the refresh progress on the refresh item, or remembers to do so
	 * once the item exists.
	 */
	private void showRefreshItem() {
		// Without the menu item, the request is remembered in progressWhenReady and replayed by
		// onCreateOptionsMenu.
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh progress on the refresh item.
	 */
	private void hideRefreshItem() {
		// The remembered request is cleared too, so a later menu build does not show a finished
		// spinner.
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * When connected to the service, the current state and progress must be
	 * communicated.
	 */
	private void syncPlayerState() {
		// Does nothing unless the service plays this list. This keeps another list's state off
		// these controls.
		if(audioService != null && isPlayingThisPlaylist()) {

			int seekTo;
			if(audioService.hasTrack()) {
				// The title is written only when the view is not cached yet. An existing title is
				// kept, because broadcasts keep it current.
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				seekTo = audioService.getPosition();
				setCurrentTime(seekTo != -1 ? TimeFormatter.format(seekTo) : "0:00");
				// Starts the once-a-second progress loop only while playing.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, carrying over the
	 * service's current track and playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Copies the service's current track and playback state into a newly loaded list before
		// handing it over. A service without a list receives the new one directly.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// If the service list is not equal to the playlist field and not the same list as
				// the new one, the method returns without handing anything over. The service then
				// keeps playing its own list.
				if(!servicePlaylist.equals(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if its item matches the service's
					// current item. Otherwise the item is searched in the new list by identity and
					// then by uri. For example, a current uri found at index 2 becomes index 2.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one past the new list's end, leaves the new list's
					// current index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Setting the shuffle mode will re-order the next playable file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// The mode goes to both the local and the service copy and is saved under PLAYLIST_MODE. A
		// null or empty message shows no toast.
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPrefs();
		if(preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if(prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, the local list directly, and the name
	 * is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save repeat mode to user preferences

		SharedPreferences preferences = getAudioPrefs();
		if(preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if(prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The list is published as the manager's current playlist before SAVE is sent, because the
	 * manager saves that list to the file.
	 */
	private void savePlaylist() {
		// Save the loaded list in the manager
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245724.PlaylistManager.action.SAVE", null, this, Radio245724_PlaylistManager.class);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245724_playlist.json");

		Radio245724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False when either object is missing, so callers do not need their own null checks.
	 */
	private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * True only for a non-null uri that differs from lastBadHtml, so a null uri never triggers a
    * fetch.
    */
   private boolean isNewBadHtml(String htmlString) {
      return htmlString != null && !htmlString.equals(lastBadHtml);
   }

   /**
    * A missing TelephonyManager counts as having a phone, so the ringtone entry stays available.
    */
   private boolean hasPhoneService() {
   	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
   	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * The checks run in order: storage mounted, valid index, not a live stream, and a phone service
    * for ringtones. Each failure shows a toast and stops. On success, SetRingtoneService receives
    * the item, the audio folder and the RingtoneManager type.
    */
   private void setAudioAs(int track, int typeAlarm) {
		if(isStorageMounted() == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(typeAlarm)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null) {
			AudioItem audio = null;
			if(playlist.isValidIndex(track)) {
				audio = playlist.getItem(track);
			}

			if(audio != null) {
				if(audio.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(typeAlarm)), Toast.LENGTH_LONG).show();
				} else if(!hasPhoneService() && typeAlarm == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audio);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", typeAlarm);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the loader state at once, then switches from dialog 3 to dialog 2 on the handler
	 * thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats download) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String CODE_CRLF = System.getProperty("line.separator");
					// ListenerStats.empty() is compared by identity, so only that exact instance
					// counts as having no stream data.
					if(download != null && download != ListenerStats.empty()) {
						// With a song title the two titles are stacked. For example, station
						// "Radio A" and song "Tune" give "Radio A", a blank line, then "Tune".
						trackInfoTitle = download.getSongTitle().length() > 0 ? audioItem.title + CODE_CRLF + CODE_CRLF + download.getSongTitle() : audioItem.title;

						StringBuilder builder = new StringBuilder();
						// Five lines are built from the stats: online status, current and unique
						// listeners, peak, maximum and bitrate. Online is any non-zero value.
						builder.append(getString(download.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(CODE_CRLF);
						builder.append(getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)).append(CODE_CRLF);
						builder.append(getString(R.string.metadata_peak_listeners, download.peakListeners)).append(CODE_CRLF);
						builder.append(getString(R.string.metadata_max_listeners, download.maxListeners)).append(CODE_CRLF);
						builder.append(getString(R.string.metadata_bitrate, download.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// After a live stream returns no stats, its uri is remembered, so the next
					// info request for that stream skips the fetch.
					if ((download == null || download == ListenerStats.empty()) && audioItem.type.isLiveStream() && isNewBadHtml(audioItem.uri)) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Play and pause swap visibility. Pause shows only while this list is playing, and the stop
	 * button is not changed.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			if(isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Colors the playback controls.  A value of -1 takes the color from the
	 * toolbar theme.
	 *
	 * @param swatchColor  the color detected in the toolbar, or -1
	 */
	private void applyThemeColors(int swatchColor) {

		// With -1 the primary color comes from the toolbar theme. If that theme attribute resolves
		// to 0, primaryColor keeps its previous value.
		if(swatchColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = swatchColor;
			}
		} else {
			primaryColor = swatchColor;
		}

		// Default the accent color to the primary one
		accentColor = primaryColor;

		// The accent starts as the primary color and is replaced by the theme's secondary color,
		// with the primary color as its fallback.
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView batteryIcon;

		batteryIcon = (ImageView) findViewById(R.id.play);
		if(batteryIcon != null) {
			batteryIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		batteryIcon = (ImageView) findViewById(R.id.pause);
		if(batteryIcon != null) {
			batteryIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}

		batteryIcon = (ImageView) findViewById(R.id.stop);
		if(batteryIcon != null) {
			batteryIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which value. The cancel
	 * listener covers back or outside taps.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The type and track are stored before anything else, because the permission result arrives
	 * later in onRequestPermissionsResult. The type doubles as the request code.
	 */
	private void requestSetAs(final int ringtoneType, final int trackNum) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackNum;

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android suggests a rationale, a dialog explains the request first. Only its OK
			// button goes on to request the permission; every other outcome clears the pending
			// values.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(Radio245724.this,
										new String[]{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// With permission already held, the sound is set at once (1 ringtone, 2 notification,
			// 3 alarm) and the pending values are cleared.
			switch(ringtoneType) {
				case 1:
					setAudioAs(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAs(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(trackNum, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues from there. Any other choice drops the pending request.
	 */
	private void requestWriteSettings(final int permissionRequest, final int trackNum) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = trackNum;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the uri
	 * for remote items. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)".
	 */
	private String describeItem(AudioItem item) {
		String shareText = "";
		if(item != null) {

			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasAlbum) {
							title += ", " + album;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasAlbum) {
						title += album;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}

				if(item.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				shareText = title;
			} else {
				String location = item.uri;
				if(location != null && location.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Brings the cache states of the playlist's items in line with the files
	 * on disk and the player's current state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist, the cache
		 * service and the audio service through this field.
		 */
		Radio245724 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updatedList = false;
			Playlist audioPlaylist = activity.playlist;
			// Without a playlist or a bound cache service no states are changed, and the task
			// returns false.
			if(audioPlaylist == null || activity.cacheService == null) {
				audioPlaylist = activity.playlist;
				if(audioPlaylist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			} else {

				// Start with connection status

				boolean connected = NetworkUtils.isOnline();
				boolean wifi = NetworkUtils.isWifi();

				if(activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, items are compared with AudioItem.empty(), so
					// no row is treated as current.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean trackIsCurrent = item.isSameAs(currentItem);

							if(activity.cacheService.isItemSaved(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Check if the track file exists on disk

								if(cacheItem.pinned) {
									boolean isAvailable = connected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if(isAvailable == false) {
										activity.cacheService.setItemFlag(uri, false);
										updatedList = true;
									}
								} else {
									// A downloaded item is flagged if available, and otherwise
									// reset to NONE.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isAvailable = connected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
										if(isAvailable) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										updatedList = true;
									}
								}

								// Check if we can download the track

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are downloaded only on Wi-Fi and only if they are
								// downloadable non-live tracks.
								if(wifi && itemState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.cacheService.requestDownload(item.uri, false);
									}
								} else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (isThisPlaylist == false || trackIsCurrent == false)) {

									// The player is not running this track

									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updatedList = true;
								}
							}

							// The current row takes the player's live state: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if(isThisPlaylist && trackIsCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									updatedList = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updatedList = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the disk checks run. Download queueing and
					// play states are left unchanged.
					int size = activity.playlist.size();

					// Update file status in local cache

					for(int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;

							// Check if the track file exists on disk

							if(activity.cacheService.isItemSaved(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if(cacheItem.pinned) {
									boolean isAvailable = connected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if(isAvailable == false) {
										activity.cacheService.setItemFlag(uri, false);
										updatedList = true;
									}
								} else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isAvailable = connected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
										if(isAvailable) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										updatedList = true;
									}
								}
							}
						}
					}
				}
			}

			return updatedList;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground decides whether the rows are redrawn. A cancelled
			// task redraws nothing.
			boolean updatedList = (Boolean)result;
			if(!isCancelled() && updatedList && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
