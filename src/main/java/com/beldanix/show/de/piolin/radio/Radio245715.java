/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService from it. The list is
 * built from resource arrays or, when expandable, loaded or expanded by a playlist manager service
 * that answers with local broadcasts, then reconciled with the service's list. Audio service
 * broadcasts update the play and pause buttons, seek bar, time, title and blinking. Row menus open
 * a track info dialog filled by background tasks and offer cache, download and sound actions.
 * Binding and receivers live from onStart to onStop, while scroll and dialog state survive through
 * preferences and the instance bundle.
 */
package com.beldanix.show.de.piolin.radio;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * One instance is the click listener for the control buttons and the row click, row context menu
 * and playlist event listener for its list adapter, so user input reaches the playlist and the
 * audio service through this class.
 */
public class Radio245715 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener,
		PlaylistEvents.OnTrackSelectedListener,
		PlaylistEvents.ContextListener {

	// Automatically begins playing playlist and progressing to next track
	private final static int PLAYER_TYPE_PLAYLIST = 3;

	// Stored in the activity's SharedPreferences:
	private final static String PREF_LIST_INDEX = "listIndex";
	/**
	 * Written together with the list index by saveListIndex, and only when a playlist exists: the
	 * playback state as its enum name and the playlist's current index.
	 */
	private final static String PREF_PLAYER_STATE = "playerState";
	private final static String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, sent as the maximum age when loading the saved
	 * playlist; onCreate sends 0 instead while a track info dialog is showing or pending.
	 */
	private final static long PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours

	// Sequential playback by default
	private final static Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE =
			Playlist.ShuffleMode.SEQUENTIAL;

	// Context menu groups:
	private final static int CONTEXT_MENU_ITEM_RINGTONE = 1;
	/**
	 * The group id picks the action and the item id carries the playlist index, which
	 * onContextItemSelected reads back with getItemId. onCreateItemContextMenu in this class adds
	 * groups 6, 1, 2, 3 and 4; the remaining groups have handlers in onContextItemSelected as
	 * well.
	 */
	private final static int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_ITEM_ALARM = 3;
	private final static int CONTEXT_MENU_ITEM_SHARE = 4;
	private final static int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_ITEM_CACHE_FILE = 11;
	private final static int CONTEXT_MENU_ITEM_DOWNLOAD_FILE = 12;
	private final static int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_ITEM_PLAY_TRACK = 14;
	private final static int CONTEXT_MENU_ITEM_RESUME_TRACK = 15;
	private final static int CONTEXT_MENU_ITEM_PAUSE_TRACK = 16;
	private final static int CONTEXT_MENU_ITEM_STOP_TRACK = 17;
	private final static int CONTEXT_MENU_ITEM_RESTART_TRACK = 18;
	private final static int CONTEXT_MENU_ITEM_DELETE_FILE = 19;

	// Dialogs:
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids used with showDialog and removeDialog; showing the progress dialog is
	 * what starts the info fetch, from onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Permission request codes for setting sounds:
	private final static int SOUND_REQUEST_CODE_RINGTONE = 1;
	/**
	 * Each code doubles as the requestPermissions request code and as the pending action in
	 * permissionRequestCode, so onRequestPermissionsResult can map it back: 1 to ringtone, 2 to
	 * notification, 3 to alarm.
	 */
	private final static int SOUND_REQUEST_CODE_NOTIFICATION = 2;
	private final static int SOUND_REQUEST_CODE_ALARM = 3;

	// Sound types passed to SetRingtoneService:
	private final static int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Values sent in the ringtone type extra to SetRingtoneService; the alarm type is 4 while its
	 * request code is 3, so codes are translated by explicit switch statements rather than passed
	 * on. getSoundTypeName throws for any other value.
	 */
	private final static int RINGTONE_TYPE_NOTIFICATION = 2;
	private final static int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult recognises it and asks
	 * canWriteSettings again rather than reading the result code.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Modes also stored in shared preferences:
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in the named preferences file from getPrefs, not the per-activity file that holds
	 * PREF_LIST_INDEX. Values are enum names written with name(), and PLAYLIST_MODE is parsed back
	 * with valueOf in getShuffleMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean showCacheStatusSubtext = true;

	// Parent hierarchy
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved under "StatusText" and shown again after recreation; the receivers compare it with the
	 * no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; callers treat null as
	 * not connected and skip service calls.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled by cacheConnection; CacheSyncTask and cachedFileExists read cacheService and treat
	 * null as having no cache information.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; saved with the bundle, applied after layout by a posted
	 * scrollTo, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line listener statistics text built by setTrackInfo for live streams; an empty string
	 * hides that section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as a parcelable, and its presence on restore makes
	 * onCreate treat info as pending. Cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose statistics could not be read; written from the stream
	 * task's listener, hence volatile, and checked by isNotLastBadHtml so that stream is not
	 * queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays describe an expandable list, in which case the playlist
	 * goes through the playlist manager service and is saved on stop; restored from the bundle
	 * when the manager is already loading.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining;

	//
	// Instance state values are stored in onSaveInstanceState
	//

	protected RecyclerView recyclerView;
	/**
	 * The list's linear layout manager, read for the first fully visible row when saving and used
	 * for scrollToPosition when restoring.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, present only while needRefreshAction is true; startProgressWhenReady
	 * records a spinner request made before the options menu existed so onCreateOptionsMenu can
	 * replay it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; cleared by its OK and cancel handlers and
	 * saved so the dialog state carries over recreation.
	 */
	boolean showingTrackInfo;

	//
	// Runtime state values:
	//

	private Playlist playlist;
	private CacheConnectionHandle cacheHandle;
	/**
	 * View references are looked up lazily; onStop clears titleView and seekBar so the next start
	 * finds them again, and a null titleView also makes updatePlaybackUi rewrite the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to AppLabels.getLabel for the fallback share text; it is not reassigned in this
	 * class.
	 */
	int selectedIndex = -1;
	/**
	 * -1 means no pending sound action. The pair survives the explanation dialog, the runtime
	 * permission request and the write-settings screen so the chosen action and row can be
	 * resumed, and is reset to -1 once handled or declined.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and the title and time text, replaced by applyToolbarColor.
	 */
	private int iconColor = -536870913;
	private int iconColorAlt = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop; bindingStarted
	 * marks a bind call whose connection has not arrived, so onStart does not bind twice and
	 * onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * While these stay false, the ringtone, notification, alarm and share rows are left out of the
	 * context menu and their handlers in onContextItemSelected do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;
	/**
	 * Phase of the blink: the runnable shows the time when it is true and hides it when false,
	 * then flips it.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when none; it is consumed once, either
	 * after the service connects or when the track list is updated.
	 */
	private int autoPlayTrack = -1;

	//
	// Listener that handles AudioService connection request/disconnect
	//

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists: a
		// service with no list or an empty one gets this activity's list without autoplay, a
		// service holding an equivalent list has its instance adopted here, and a service playing
		// some other list is left alone. A pending autoplay request runs last.
		@Override
		public final void onServiceConnected(ComponentName className,
									   final IBinder binder) {
			ServiceBinder remoteBinder = (ServiceBinder) binder;
			audioService = (AudioService) remoteBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused) {
				// Starts the time blink at once when connecting to a service that is paused on
				// this list, so a pause that happened while unbound is shown without waiting for a
				// broadcast.
				startBlinking();
			}
			// Without both a local playlist and a service there is nothing to reconcile, and any
			// autoplay request stays pending for a later updateTrackList.
			if (playlist == null || audioService == null) {
				return;
			}
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList == null || serviceList.size() == 0) {
				audioService.setPlaylist(playlist);
				// 3 equals PLAYER_TYPE_PLAYLIST; the same value is assigned wherever this class
				// hands a playlist to the service.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSameAs(serviceList)) {
				// isSameAs compares content, so the activity switches to the service's object;
				// from then on both refer to one list, and index changes made by the service are
				// seen here and by the adapter.
				playlist = serviceList;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(serviceList);
				}
			}
			// A specific track request wins over autoPlayFirst, and both flags are cleared once a
			// track is started.
			if (autoPlayTrack >= 0) {
				playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				playTrackAt(0);
				autoPlayFirst = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	//
	// Listener that handles AudioCacheService connection request/disconnect
	//

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
									   final IBinder binder) {
			// Sets the shared cache file name on the service and then merges this activity's own
			// cache file into its state.
			ServiceBinder remoteBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) remoteBinder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio245715_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The connection handle is dropped along with the binding.
			cacheHandle = null;
		}
	};

	//
	// Blink controller
	//

	private BlinkController blinker =
			new BlinkController(new Runnable() {
				@Override
				public final void run() {
					// Runs on each BlinkController tick; with blinkOn false the time is hidden and
					// the flag flips, so two ticks give one hide-and-show cycle.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkOn ?
								View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	/**
	 * Polls the service position once a second while it plays: the seek bar and time text are
	 * updated, then the runnable reposts itself on the seek bar, or on the time view when there is
	 * no seek bar. Rescheduling stops as soon as isPlaying is false, and a missing service ends
	 * the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the time text then shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text: the title gets a parenthesised list of whichever of artist, album and
	 * year are non-empty, joined by ", ", and remote items append a space and their uri. For
	 * example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; album "B"
	 * alone gives "Song (B)". The result always goes through the listening_to format string, even
	 * when the text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						// Neither artist nor album: only the year can follow, giving e.g. "Song
						// (1999)".
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A remote item titled "Song (A)" yields that title, a space and the uri; a local
				// item yields just the title.
				text = item.isRemote() ?
						(title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the uri is used; a null or empty uri leaves the text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the sound once the storage permission is available
	 *
	 * @param action - SOUND_REQUEST_CODE_RINGTONE, _NOTIFICATION or _ALARM
	 * @param index - Index of the track in the playlist
	 */
	private void setSoundWithPermission(int action, int index) {
		// Stored first because the dialog callbacks and onRequestPermissionsResult run later and
		// read the pending action and row from these fields.
		permissionRequestCode = action;
		permissionItemId = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the permission request is made only from the
			// explanation dialog's OK button.
			boolean showExplanation =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showExplanation) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okClickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// One listener serves OK and Cancel, so the button id decides;
								// Cancel and any other id drop the pending action.
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio245715.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
									}
									default: {
										permissionRequestCode = -1;
										permissionItemId = -1;
										break;
									}
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						};
				showConfirmDialog(message, okClickListener, cancelListener);
			} else {
				// The action itself is the request code, so onRequestPermissionsResult receives it
				// back unchanged.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
			}
		} else {
			// Permission already held: the sound is set at once and the pending fields are
			// cleared, since no callback will follow. Request code 3 maps to sound type 4 here.
			switch (action) {
				case SOUND_REQUEST_CODE_RINGTONE:
					setSoundFromItem(index, RINGTONE_TYPE_RINGTONE);
					break;
				case SOUND_REQUEST_CODE_NOTIFICATION:
					setSoundFromItem(index, RINGTONE_TYPE_NOTIFICATION);
					break;
				case SOUND_REQUEST_CODE_ALARM:
					setSoundFromItem(index, RINGTONE_TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file with the given
	 * maximum age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.action.LOAD", null,
				this, Radio245715_PlaylistManager.class);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245715_playlist.json");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch markers first so a save during the hand-off does not record the fetch as
	 * pending, then posts the dialog swap to the handler, which was created on the activity's
	 * thread, so the dialogs are touched there whichever thread the task listener runs on.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog instead of keeping it for
					// reuse.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With statistics, the title is the item title, a
	 * blank line and the stream's song title when that is non-empty, and a five-line text lists
	 * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are set empty so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String text;
		// Null and the object from ListenerStats.empty(), compared by reference, both mean no
		// statistics and give a dialog with only title and description.
		if (stats != null && stats != ListenerStats.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ?
					item.title + newline + newline + stats.getSongTitle() : item.title;
			text = new StringBuilder()
					.append(getString(stats.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners),
							Integer.valueOf(stats.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(stats.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(stats.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which must tell them apart by the id it receives;
	 * dismissing with back runs cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while playing this activity's playlist, play otherwise; buttons are
	 * looked up lazily, and exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the cache service
	 * resolves the name to a path that is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Also false for a null uri, which is treated like a known bad stream.
	 */
	private boolean isNotLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Counterpart of setSoundWithPermission for the system write-settings right: OK opens the
	 * settings screen for this app's package, and onActivityResult resumes the stored action if
	 * the right was granted.
	 */
	private void requestWriteSettingsThenSet(int action, int index) {
		permissionRequestCode = action;
		permissionItemId = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionItemId = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	// Hands the loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Needs both a service and a loaded list. When the service holds a list that differs from
		// this activity's one and does not match the loaded list either, the service keeps it
		// untouched; otherwise the service's current track is located in the loaded list. The
		// previous playback state is copied before the hand-over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist prevPlaylist = audioService.getPlaylist();
			if (prevPlaylist != null) {
				Playlist.prepare();
				// Both callers assign playlist to the loaded list before calling, so this compares
				// the service's list with the new one.
				if (!prevPlaylist.equals(playlist)) {
					if (!prevPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The previous index is trusted only if the item there is still the service's
					// current item; otherwise the current item is looked up in the loaded list,
					// first as an item and then by uri. Example: previous index -1 and the current
					// uri found at 2 gives index 2; an index isValidIndex rejects leaves the
					// loaded list's index unchanged.
					int newIndex = prevPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(newIndex),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							newIndex = loadedPlaylist.indexOf(current);
							if (newIndex == -1) {
								newIndex = loadedPlaylist.indexOf(current.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newIndex)) {
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is reused so a new message replaces the shown text instead of queueing;
	 * null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, which can be the same
	 * object, persists the enum name with a synchronous commit, and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service takes the mode through setRepeatMode
	 * instead of a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Restores visibility because the blink may have stopped on its hidden phase; nothing happens
	 * before the time view is known.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time text is reset to "0:00" even when no seek bar exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Negative indices are ignored; any other row starts playing through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row menu with the playlist index as item id and the action as group. A null item
	 * gets the generic header and no track info entry, and the ringtone entry also needs a
	 * telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_ITEM_TRACK_INFO, index,
					0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(CONTEXT_MENU_ITEM_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(CONTEXT_MENU_ITEM_NOTIFICATION, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(CONTEXT_MENU_ITEM_ALARM, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(CONTEXT_MENU_ITEM_SHARE, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * For analytics
	 * @return Title of this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245715_activity_title);
	}

	/**
	 * For analytics
	 * @return Type of this activity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Publishes a playlist built without withResources (id, automatic source, current shuffle
	 * mode, repeat off, owning class) as the manager's current list, then asks the manager to
	 * expand it from the four resource arrays and save it to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh spinner runs until then or until an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio245715_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		String playlistId = "Radio245715/radio_playlist_8";
		builder.id = playlistId;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Read before the list is replaced, so the existing shuffle mode carries over to the
		// expanded list.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio245715_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio245715_track_files);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio245715_track_titles);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio245715_track_descriptions);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio245715_track_types);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245715_playlist.json");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Autoplay is considered only with both a playlist and a connected
	 * service; otherwise the requests stay pending.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio245715);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist == null || audioService == null) {
			return;
		}
		boolean currentPlaying;
		// Autoplay starts only when the service is stopped, or is paused on some other playlist.
		// Both autoplay requests are dropped after this check whether or not a track was started.
		if (autoPlayTrack >= 0) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// isSameAs compares content, so a service paused on an equivalent list counts as this
			// list and is not restarted.
			currentPlaying = playlist.isSameAs(currentPlaylist);
			if (audioService.isStopped() ||
					(audioService.isPaused() && !currentPlaying)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			Playlist currentPlaylist = audioService.getPlaylist();
			currentPlaying = playlist.isSameAs(currentPlaylist);
			if (audioService.isStopped() ||
					(audioService.isPaused() && !currentPlaying)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * A named private file, separate from the per-activity getPreferences file used for the list
	 * index.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: this activity's playlist, then the service, then the saved preference, then
	 * SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw
	 * IllegalArgumentException, and a playlist whose mode is null yields null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				SharedPreferences prefs = getPrefs();
				String saved = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
				result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : DEFAULT_SHUFFLE_MODE;
			}
		}
		return result;
	}

	/**
	 * Scrolls to the first row when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when the layout manager reports -1 because no row
	 * is fully visible, plus playback state and current index when a playlist exists; nothing is
	 * saved before the layout manager is set.
	 */
	private void saveListIndex() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				// Editor would be null if editing is currently disabled:
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
								playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's list has the same content as this one; a null service or
	 * playlist gives false.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		return playlist.isSameAs(currentPlaylist);
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that the right is taken as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Maps a sound type to its display name; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameResId;
		switch (soundType) {
			case RINGTONE_TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(nameResId);
	}

	/**
	 * PHONE_TYPE_NONE means no telephony; when the manager is unavailable the device is assumed to
	 * have it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Anything but MEDIA_MOUNTED, including a read-only mount, counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before the options menu exists the request is only recorded; onCreateOptionsMenu replays it
	 * once the refresh item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is connected and playing this activity's list. The title is
	 * rewritten only when titleView is null, for example after onStop or playTrackAt cleared it; a
	 * running track schedules progressUpdater one second out, and the buttons are synced last.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		} else { // No track
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Publishes this playlist as the manager's current one and asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.action.SAVE", null,
				this, Radio245715_PlaylistManager.class);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245715_playlist.json");
		Radio245715_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the controls and list, restores saved UI state, reads the autoplay extra, then picks
	 * the playlist source: while the manager is already loading no new request is sent, an
	 * expandable list is loaded from its saved file, and a fixed list is built directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio245715_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which keeps the id the inflated layout root already has.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Bundle keys here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A fetch that was running when the activity was destroyed counts as pending even
				// if no dialog was showing.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else { // savedInstanceState is null
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// After a configuration change the manager may still be working on an earlier request; in
		// that case only the expandable flags and the spinner are restored.
		boolean playlistLoading =
				Radio245715_PlaylistManager.isLoading(this);
		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this,
					(R.array.Radio245715_track_types),
					(R.array.Radio245715_track_files));
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 hours normally, 0 while a track info dialog is showing or pending, for
				// instance right after a rotation.
				long ageMillisecs = !showingTrackInfo && !trackInfoPending ?
						PLAYLIST_AGE_MILLISECS : 0L;
				loadPlaylist(ageMillisecs);
			} else { // Playlist is not expandable
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				// The same id string expandPlaylist uses.
				String playlistId = "Radio245715/" + "radio_playlist_8";
				builder.id = playlistId;
				builder = builder.withResources(this, (R.array.Radio245715_track_files),
						(R.array.Radio245715_track_titles),
						(R.array.Radio245715_track_descriptions),
						(R.array.Radio245715_track_types));
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				// A fixed list needs no manager, so the adapter is filled at once and autoplay may
				// start in updateTrackList.
				playlist = builder.build();
				updateTrackList();
			}
		} else { // Playlist manager is already loading the playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						(R.array.Radio245715_track_types),
						(R.array.Radio245715_track_files));
				// On a fresh start the flags are derived here; after recreation they came from the
				// bundle.
				needRefreshAction = playlistExpandable;
			}
			boolean expanding =
					Radio245715_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
		WindowManager windowManager = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor use the theme's colors until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * The info dialog is built around trackInfoView, and closing it by OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog stops a running fetch, forgets the item and
	 * removes the dialog; with no task it does nothing further.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// Indeterminate progress shown while the task started in onPrepareDialog fetches the
			// info.
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and canWriteSettings is asked directly. With the right
		// granted and an action pending, the flow continues with the storage permission step;
		// otherwise the pending action is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					setSoundWithPermission(permissionRequestCode, permissionItemId);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the current index, 0 without a
	 * playlist. Pause and stop send service actions. Previous and next go through the service when
	 * it plays this list, otherwise only move the local selection and redraw. Shuffle toggles;
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// If another list is playing it is left alone and only this list's current index
			// moves.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A null playlist or mode counts as OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index travels as the item id; -1 is passed to the base class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		AudioItem audioItem;
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only stores the item and shows the progress dialog; onPrepareDialog picks the item
			// up and starts the fetch.
			case CONTEXT_MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_PLAY_TRACK:
			case CONTEXT_MENU_ITEM_RESUME_TRACK:
				playTrackAt(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_PAUSE_TRACK:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing, so another track cannot be interrupted from here.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_ITEM_STOP_TRACK:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_ITEM_RESTART_TRACK:
				// For the current track the service seeks to 0; in both branches the cached size
				// of the row's uri is set to 0 and the list is redrawn. Without a bound cache
				// service a non-current row is left unchanged.
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DELETE_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem == null) {
						break;
					}
					// Without a bound cache service the request is sent as a start intent instead
					// of a direct call.
					if (cacheService == null) {
						intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
						break;
					}
					cacheService.deleteCachedFile(audioItem.uri);
				}
				break;
			case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem == null) {
						break;
					}
					cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case CONTEXT_MENU_ITEM_DOWNLOAD_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem == null) {
						break;
					}
					// Rows that are not downloadable or are live streams are skipped without
					// feedback.
					if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}
					if (cacheService == null) {
						intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
						startService(intent);
						break;
					}
					cacheService.requestDownload(audioItem.uri, false);
				}
				break;
			case CONTEXT_MENU_ITEM_CACHE_FILE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem == null) {
						break;
					}
					if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
						break;
					}
					// Two PendingIntents are built, the PLAY intent for this row and the playlist
					// reload, each with its own code from RequestCodes.next(), because
					// PendingIntents whose intents differ only in extras would otherwise match and
					// be reused.
					int cachePlayPendingIntentRequestCode =
							RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
							PLAYER_TYPE_PLAYLIST);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio245715_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
					}
					// Pending intent that reloads the playlist
					Intent loadIntent = Radio245715_PlaylistManager.
							newLoadIntent(this, "Radio245715_playlist.json");
					PendingIntent loadPendingIntent =
							PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);

					// Started by the cache service to play the item
					PendingIntent pendingIntent =
							PendingIntent.getService(this,
									cachePlayPendingIntentRequestCode, playIntent, 0);
					// A null PendingIntent means nothing can be scheduled, so an error toast
					// replaces the download.
					if (pendingIntent != null) {
						if (cacheService == null) {
							intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						} else {
							cacheService.downloadFile(audioItem.uri, false,
									true, pendingIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case CONTEXT_MENU_ITEM_RINGTONE:
				if (ringtoneAllowed) {
					// Two steps: the system write-settings right first, with its own dialog and
					// settings screen, then the storage permission, then the sound is set.
					if (canWriteSettings()) {
						setSoundWithPermission(SOUND_REQUEST_CODE_RINGTONE, index);
					} else {
						requestWriteSettingsThenSet(SOUND_REQUEST_CODE_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SOUND_REQUEST_CODE_NOTIFICATION,
								index);
					} else {
						requestWriteSettingsThenSet(SOUND_REQUEST_CODE_NOTIFICATION,
								index);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SOUND_REQUEST_CODE_ALARM, index);
					} else {
						requestWriteSettingsThenSet(SOUND_REQUEST_CODE_ALARM, index);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_SHARE:
				if (shareAllowed) {
					String text;
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// buildListeningText already applies the format string, so the
							// app-label fallback is used only if that result is empty.
							text = buildListeningText(audioItem);
							if (text.length() == 0) {
								String name = AppLabels.getLabel(this, selectedIndex);
								text = getString(R.string.listening_to, name);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups return true even when a guard skipped the action.
		return true;
	}

	/**
	 * The share item is removed unless shareAsAction is set, and the refresh item stays only while
	 * needRefreshAction holds; a spinner requested earlier starts here. The base class's
	 * three-argument variant finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself is released in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A false result, as for the shuffle items, the repeat items without a playlist and unknown
	 * ids, lets the base class handle the item too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saves the scroll position before the list is replaced by the expanded one.
				saveListIndex();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.share:
				String name;
				String text = "";
				// Text comes from the service's now-playing line unless it is empty or the
				// no_track string, plus the uri of a remote current item: now playing "Song" on a
				// remote item gives the listening_to text for "Song", a space and the uri. Without
				// a track the local current item is used, and an empty result falls back to the
				// app label.
				if (audioService != null && audioService.hasTrack()) {
					name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 &&
							!name.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, name);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					name = AppLabels.getLabel(this, selectedIndex);
					text = getString(R.string.listening_to, name);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Persists the scroll position and player state whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		retaining = false;
	}

	/**
	 * For the info dialog, each section (title, artist, album, year, statistics, description) is
	 * filled from the trackInfo fields and hidden with its heading and line view when empty, only
	 * while showingTrackInfo is set. Preparing the progress dialog starts the fetch: live streams
	 * query listener statistics, assets are read from the packaged file, other files remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				final View artistHeading = trackInfoView.
						findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.
						findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.
						findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.
						findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.
						findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.
						findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.
						findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.
						findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.
						findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.
						findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.
						findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.
						findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.
						findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.
						findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get statistics unless this uri failed before, in which case a
				// title-only dialog appears at once.
				if (item.type.isLiveStream()) {
					boolean canGetInfo = isNotLastBadHtml(item.uri);
					if (canGetInfo) {
						trackInfoItem = item;
						// Reads the listener statistics of the stream
						StreamInfoTask task = new StreamInfoTask(
								new StreamInfoTask.Listener() {
									@Override
									public void onStatsLoaded(ListenerStats stats) {
										// A null result records the uri in lastBadHtml and the
										// dialog gets an empty statistics object, so it shows
										// title and description only.
										if (stats == null) {
											// Do not query this stream again
											lastBadHtml = item.uri;
											stats = ListenerStats.empty();
										}
										showTrackInfo(item, stats);
									}
								});
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else { // Can't get stream info at this time
						showTrackInfo(item, ListenerStats.empty());
					}
					return;
				}
				// File
				trackInfoItem = item;
				TrackInfoListener callbacks =
						new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null info falls back to the item's title and leaves artist,
								// album and year null, which hides those sections.
								final String title = info != null ? info.title : null;
								final String album = info != null ? info.album : null;
								final String artist = info != null ? info.artist : null;
								final String year = info != null ? info.year : null;
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Runs through the handler so the dialogs are changed
											// on the activity's thread whichever thread delivered
											// the result.
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											trackInfoTitle = title != null && title.length() > 0 ?
													title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callbacks);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String path;
						// Assets live under the playlist's audio folder when one is set: folder
						// "audio" and uri "a.mp3" give "audio/a.mp3"; otherwise the uri is the
						// asset path.
						String source = playlist != null ? playlist.audioFolder : null;
						if (source != null && !"".equals(source)) {
							path = source + "/" + uri;
						} else {
							path = uri;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									String name = item.title;
									String message;
									if (name != null && name.length() > 0) {
										message = getString(R.string.unable_to_get_track_info, name);
									} else {
										message = getString(R.string.unable_to_get_track_info_for_this);
									}
									Toast.makeText(Radio245715.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				// File is not a local asset
				RemoteInfoTask task = new RemoteInfoTask(callbacks);
				// Not an asset: RemoteInfoTask reads the uri with the same callbacks.
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// No item to fetch, for example after recreation with nothing pending, so the progress
			// dialog is removed on a later pass of the message loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The result carries no row, so the index stored in permissionItemId is used. A denial does
	 * nothing, and the pending fields are reset after any result, including codes passed on to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SOUND_REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(permissionItemId, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case SOUND_REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(permissionItemId, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case SOUND_REQUEST_CODE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(permissionItemId, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, the manager's last status decides: EXPANDED expands again from
		// resources, SAVED reloads the file with the 24-hour age, and other states leave the list
		// as it is.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status =
					Radio245715_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_AGE_MILLISECS);
			}
		}
	}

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
		// Set here and cleared in onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Keys must match those read in onCreate. The dialog's scroll is saved only while it is
		// showing; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(savedState);
		if (trackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless bound or already binding, and registers the three local
	 * receivers if they are not registered yet; updatePlaybackUi then redraws from any service
	 * reference kept from an earlier connection.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		Intent intent;
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			// The START action and the playlist player type travel in the bind intent;
			// BIND_AUTO_CREATE creates the service if needed.
			intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops cache
	 * sync, unbinds, unregisters the receivers, and forgets the title and seek bar views so the
	 * next start looks them up again. The service reference itself is kept.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Radio245715_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindingStarted covers a bind whose connection has not arrived yet, which still has to be
		// unbound.
		if (serviceBound || bindingStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; the controls then keep their background, and the text color is
		// applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 selects the theme's primary color when the toolbar theme attribute resolves, otherwise
	 * iconColor stays as it was. The alternate color starts as the main one and becomes the
	 * theme's secondary color when the theme resolves. Play, pause and stop are tinted and the
	 * title and time texts recolored.
	 */
	private void applyToolbarColor(int newToolbarTextColor) {
		if (newToolbarTextColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			iconColor = newToolbarTextColor;
		}
		iconColorAlt = iconColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			iconColorAlt = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, resId), iconColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones, each failure with its own toast. SetRingtoneService then receives
	 * the item, the audio folder and the sound type; SetRingtoneReceiver listens for its
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setSoundFromItem(int index, int type) {
		if (!isExternalStorageMounted()) {
			String name = getSoundTypeName(type);
			String message = getString(
					R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String name = getSoundTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, name);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
						playlist.audioFolder);
				intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use; nothing is shown before the controls exist.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// Recorded before the view lookup so the text is saved even without a view.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Marks the row current, takes its item from the adapter, and stops there without an item or a
	 * service. Otherwise the service gets this playlist with autoplay off and a play intent for
	 * the index, and titleView is cleared so updatePlaybackUi rewrites the title. When not bound,
	 * the same intent is used to bind and the connection handler refreshes the UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			audioItem = (AudioItem) audioAdapter.getItem(index);
		}
		if (audioItem == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
		startService(intent);
		titleView = null;
		if (!serviceBound) {
			bindingStarted = true;
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Set ringtone receiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both outcomes are received and need no UI change here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone set, nothing to update
			} else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
				// Unable to set ringtone, nothing to update
			}
		}
	}

	/**
	 * Playlist manager receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace this activity's list with the manager's
		 * current one, reset repeat to OFF, keep the shuffle mode, reconcile the service and
		 * refresh the list; LOADED also saves and refreshes the playback controls. NOT_LOADED
		 * starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentPlaying;
			if ("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the list is replaced: true when the service holds no list or the
				// same content as the old one, false when there is no service. Because && binds
				// tighter than ||, a service with a null playlist leaves currentPlaying true.
				currentPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					currentPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old list is still in place, so its shuffle mode carries over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Radio245715_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					// currentPlaying true implies audioService was non-null when it was computed,
					// so no null check precedes this call.
					if (currentPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.
							getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				currentPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					currentPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Radio245715_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (currentPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Playlist saved, nothing to update
			} else if ("com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Service cache intent receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Service intent receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored while the service plays another list. State changes update
		 * buttons, blinking, progress and title, then redraw the rows; position broadcasts set the
		 * seek bar and time; now-playing text goes to the title; errors replace the title with
		 * their message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
				int positionInMilliseconds;
				if (seekBar != null) {
					// Position in milliseconds, 0 when the extra is missing, formatted for the
					// time text.
					positionInMilliseconds =
							intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionInMilliseconds);
					setCurrentTimeText(TimeFormatter.format(positionInMilliseconds));
				} else {
					positionInMilliseconds =
							intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(positionInMilliseconds));
				}
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title shows
				// something other than no_track, new text is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.
						getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Reconciles cache states with the playlist on a background thread, reading the activity's
	 * fields through the stored reference. doInBackground returns whether any state changed, and
	 * onPostExecute redraws the rows if so and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio245715 activity;

		CacheSyncTask(Radio245715 instance) {
			super();
			activity = instance;
		}

		// Synchronizes the cache states of the playlist items in the background
		@Override
		protected final Object doInBackground(Object... objectArray) {
			Playlist playlist = activity.playlist;
			boolean updateUi = false;
			if (playlist != null && activity.cacheService != null) {
				// Wi-Fi and online state are sampled once for the whole pass.
				boolean wifiAvailable = NetworkUtils.isWifi();
				boolean onlineAvailable = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					// With this list playing, the service's current item is compared against each
					// row; otherwise AudioItem.empty() is compared, and the playing checks below
					// also require updatePlaying.
					boolean updatePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playItem = updatePlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem helperItem = activity.playlist.getItem(i);
						if (helperItem != null) {
							String key = helperItem.uri;
							boolean currentPlaying = helperItem.isSameAs(playItem);
							if (activity.cacheService.isItemSaved(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								// Flagged items keep their flag only with Wi-Fi and the cached
								// file present, else setItemFlag(key, false). Unflagged DOWNLOADED
								// items get setItemFlag(key, true) under the same condition or are
								// reset to NONE.
								if (cacheItem.pinned) {
									if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(key, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}
								// state comes from the CacheItem fetched before the updates above.
								// A QUEUED item while online is requested for download if it is
								// downloadable and not live; a PLAYING or STREAMING item that is
								// not the service's current track becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (onlineAvailable && state == CacheItem.CacheState.QUEUED) {
									if (helperItem.isDownloadable() && !helperItem.type.isLiveStream()) {
										activity.cacheService.requestDownload(helperItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!updatePlaying || !currentPlaying)) {
									activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other service state leaves it
							// untouched through continue.
							if (updatePlaying && currentPlaying) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(key, playState);
								updateUi = true;
							}
						}
					}
				} else { // Audio service not connected
					// Without the service only the flag and DOWNLOADED checks run, under the same
					// Wi-Fi and file conditions; playback states are not touched.
					int size = activity.playlist.size();
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem audioItem = activity.playlist.getItem(j);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.cacheService.isItemSaved(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
								}
								updateUi = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return updateUi;
		}

		// Runs on UI thread
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground; a cancelled task or an unchanged cache skips the
			// redraw.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
