/*
 * Runs a screen that lists a playlist's tracks and controls playback through a separately bound
 * audio service. The playlist is either built directly from string-array resources or requested
 * from a playlist manager service, which loads, expands and saves a JSON file and answers by local
 * broadcast. onStart binds the playback service and registers the receivers, and onStop undoes
 * both. While the service holds the same list, the activity adopts the service's Playlist object
 * so both share one current index. Playback commands leave as start-service intents and state
 * comes back as broadcasts; sound-setting requests pass write-settings and storage permission
 * checks before another service copies the track.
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
 * Activity that shows a list of audio tracks.
 * <p/>
 * Allows the user to play a track from the list, and to set any track as the
 * ringtone/alarm/notification sound.
 * */
public class Radio245721 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener,
		PlaylistEvents.OnTrackSelectedListener,
		PlaylistEvents.ContextListener {
	/**
	 * Request code passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches on it. It must not collide with the permission request codes, which
	 * are the ringtone, notification and alarm group IDs 1 to 3 handled in
	 * onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Managed dialog IDs for showDialog. Showing DIALOG_PROGRESS is what starts a track-info
	 * fetch, because onPrepareDialog launches the task; DIALOG_TRACK_INFO is shown once the fetch
	 * finishes or fails.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context-menu group IDs select the action, while each menu item's ID carries the track
	 * position, so onContextItemSelected reads the action from getGroupId and the track from
	 * getItemId. The ringtone, notification and alarm values also serve as runtime-permission
	 * request codes and as the values kept in pendingPermissionRequest.
	 */
	private static final int CM_GROUP_RINGTONE = 1;
	private static final int CM_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CM_GROUP_ALARM_SOUND = 3;
	private static final int CM_GROUP_SHARE = 4;
	private static final int CM_GROUP_TRACK_INFO = 6;
	private static final int CM_GROUP_PREFETCH = 11;
	private static final int CM_GROUP_DOWNLOAD = 12;
	private static final int CM_GROUP_CACHE_DELETE = 13;
	private static final int CM_GROUP_PLAY = 14;
	private static final int CM_GROUP_RESUME = 15;
	private static final int CM_GROUP_PAUSE = 16;
	private static final int CM_GROUP_STOP = 17;
	private static final int CM_GROUP_RESET = 18;
	private static final int CM_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
	 * side only loses that value across recreation. Their string values only need to be distinct
	 * from one another.
	 */
	private static final String SAVED_STATE_LAST_TRACK_INFO_WAS_BAD = "LastBad7Html";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable queries it
	 * with the fixed argument "material".
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set just before the info dialog is shown and cleared by its OK button or by cancel;
	 * onPrepareDialog fills the dialog only while it is true, and it survives recreation through
	 * the bundle.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Text fields of the track-info dialog. setTrackInfo and the tag callback write them,
	 * onPrepareDialog reads them, and each is kept in the bundle so a recreated dialog shows the
	 * same content without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description; onSaveInstanceState captures it from the
	 * live view, onPrepareDialog reapplies it, and each new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
	 * because onPrepareDialog reads it to pick the task. It is cleared when the result is shown,
	 * on cancel and in onDestroy, and saved in the bundle so an interrupted fetch is recognised
	 * after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can call
	 * cancel(true) on it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose statistics request returned null; hasNewHtml compares against
	 * it so that stream's info is shown without a new request. Being volatile, a write from the
	 * statistics callback is seen by later reads on any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, stored even when the title view was missing. It is saved
	 * and restored, and the service receiver compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private boolean retainedForConfigChange;
	/**
	 * The refresh action item, non-null only while onCreateOptionsMenu kept it because
	 * refreshPending was true; starting and stopping the refresh animation act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the track resources are expanded by the playlist manager instead of being read
	 * straight into a playlist; it picks the load path in onCreate and gates reloading in
	 * onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean refreshPending;
	/**
	 * Request to start the first track once both the list and the service are ready;
	 * refreshAdapter and the service connection consume it and reset it to false.
	 */
	private boolean shouldRefreshPlaylist;
	/**
	 * The playlist shown in the list. When it is the same list as the service's, the activity
	 * adopts the service's object so both work on one current index and playback state.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask syncTask;
	private CacheConnectionHandle cacheServiceHolder;
	/**
	 * Connection for the cache service. The binder exposes the service through serviceRef, and the
	 * cast assumes the connected service is the cache service. setCurrentFile runs before
	 * loadAndMerge, so the merge of this screen's cache file happens with the shared file name
	 * already set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio245721_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};

	private boolean showShareAsAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Passed to AppLabels.getLabel for the share text when no track title is available; -1 as set
	 * here.
	 */
	int playerId = -1;

	/**
	 * Carry a ringtone request across permission dialogs and the settings screen:
	 * pendingPermissionRequest holds the context-menu group (1 to 3) and pendingRingtoneType holds
	 * the track index. Both are -1 when nothing is pending, and each cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast object is reused by showToast, so a new message replaces the text of the previous
	 * one instead of creating another toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB defaults with alpha 0xDF over white; applyToolbarColor replaces them with theme colors
	 * in onCreate and again when the toolbar swatch arrives.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection reports. It stops onStart from
	 * binding twice and lets onStop unbind a binding that is still pending; both flags are cleared
	 * there.
	 */
	private boolean bindRequested = false;
	/**
	 * Each flag gates one context-menu item and its handling in onContextItemSelected; the
	 * ringtone item also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Visibility to apply on the next blink tick; the blinker runnable toggles it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; background
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	// Blinks the current time while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick applies the flag and then flips it, so successive ticks alternate
				// VISIBLE and INVISIBLE; stopTitleBlink sets VISIBLE afterwards so the time does
				// not stay hidden.
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * the service connection and refreshAdapter first has both the list and the service uses it
	 * and resets it to -1, so it is acted on once.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Connection for the playback service. On connect it takes the service from the binder,
	 * refreshes the control bar, restarts blinking for a paused track of this list, then
	 * reconciles playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// Three cases: the service holds a non-empty copy of the same list, so this screen
			// adopts the service's object; the service holds nothing or an empty list, so it
			// receives this one; or it holds a different non-empty list, which is left alone. The
			// first two set the player type and auto-play the same way playTrack does.
			if (playlist != null && audioService != null) {
				// Update our list based on whether we are looking at the
				// Playlist that is loaded on the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean showingServicePlaylist = playlist
							.isSameAs(servicePlaylist);
					if (showingServicePlaylist) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set our playlist on the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Played here regardless of the service's state, unlike refreshAdapter, which
				// plays only when the service is stopped or paused on another list.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldRefreshPlaylist = false;
				} else if (shouldRefreshPlaylist) {
					playTrack(0);
					shouldRefreshPlaylist = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; onStart binds again once onStop has reset bindRequested.
			serviceBound = false;
		}
	};

	/**
	 * Polls the playback position and reposts itself one second later only while the service
	 * reports playing, so polling ends by itself on pause or stop. It posts on the seek bar when
	 * present, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the bar then receives -1 and
					// the time shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Records the request, then takes one of three routes for storage permission: a rationale
	 * dialog whose OK button requests it, a direct request, or, when already granted, mapping the
	 * group to a RingtoneManager type and calling setRingtone. The group value is the request
	 * code, so onRequestPermissionsResult can tell which sound type to set. Example: group 3 with
	 * track 5 leads to setRingtone(5, TYPE_ALARM).
	 */
	@SuppressWarnings("deprecation")
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio245721.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancel the operation
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancel the operation
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
			case CM_GROUP_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CM_GROUP_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CM_GROUP_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Error, do nothing
				break;
			}
			// Clear the fields so we don't do this again
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * A currentColor of -1 means no swatch color, so the controls keep their background; icon and
	 * text colors are reapplied either way from defaultColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int currentColor, int defaultColor) {
		if (currentColor != -1) {
			toolbarColor = currentColor;
			LinearLayout densityIndependentMediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (densityIndependentMediaControls != null)
				densityIndependentMediaControls
						.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(defaultColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245721_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the age-limit extra; callers pass one day (24 × 60 × 60 × 1000 = 86400000 ms) or 0. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Fire an intent to load our playlist
		Intent i = new Intent(
				"com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.action.LOAD",
				null, Radio245721.this, Radio245721_PlaylistManager.class);
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245721_playlist.json");
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		Radio245721.this.startService(i);
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the handler, so the
	 * statistics callback can call it from any thread. The progress dialog is removed before the
	 * fields are set and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem ae, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(DIALOG_PROGRESS);
					// Update the track info fields
					setTrackInfo(ae, stats);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(ae.uri);
				}
			});
		}
	}

	/**
	 * With statistics, the title gets the current song after a blank line, and the statistics text
	 * lists online state, listeners, peak, maximum and bitrate, one per line. Example: title
	 * "Jazz" with song "Blue" gives "Jazz", two line separators, "Blue"; an empty song keeps
	 * "Jazz". Artist, album and year are reset to empty, so a tag callback must set them after
	 * this call.
	 */
	private void setTrackInfo(AudioItem ae, ListenerStats stats) {
		String statsText;
		// ListenerStats.empty() is compared by reference, so only that exact object counts as no
		// statistics.
		if (stats != null && stats != ListenerStats.empty()) {
			// Show displayable format of the listener statistics
			String eol = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? ae.title
					+ eol + eol + stats.getSongTitle()
					: ae.title;
			statsText = getString(stats.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ eol
					+ getString(
							R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners)
					+ eol
					+ getString(R.string.metadata_peak_listeners,
							stats.peakListeners)
					+ eol
					+ getString(R.string.metadata_max_listeners,
							stats.maxListeners)
					+ eol
					+ getString(R.string.metadata_bitrate,
							stats.bitrate);
		} else {
			trackInfoTitle = ae.title;
			statsText = "";
		}
		trackInfoShoutcast = statsText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ae.description;
	}

	/**
	 * Updates this screen's playlist and the service's, which can be the same object, then stores
	 * the mode name under PLAYLIST_MODE, where getShuffleMode reads it back with valueOf. commit
	 * writes synchronously before the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// Persist the shuffle mode
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Show the toast message
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Sets the repeat mode on the service through its setter and on this screen's playlist
	 * directly, then stores the mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// Set the repeat mode on the audio service and playlist
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// Persist the repeat mode
		SharedPreferences p = getAudioPreferences();
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		// Show the toast message
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Both buttons share one listener, which tells them apart by whichButton; dismissing the
	 * dialog without a button goes to cancelListener. Both callers reset the pending request on
	 * negative or cancel.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when show is true and the service holds this screen's list;
	 * otherwise the play button shows. Example: the service playing another list gives isShown
	 * false, so play is visible.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean isShown = show && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isShown)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isShown)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with the cache service bound, a non-empty file name and an existing file at the
	 * service's path for it; CacheSyncTask uses it to decide whether a cached track is playable.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * False for null and for the stream that last gave no statistics, so that stream's info is
	 * shown without another request until a different stream fails.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package.
	 * onActivityResult, matched by WRITE_SETTINGS_PERMISSION_REQUEST, checks the setting again and
	 * resumes through setRingtoneWithPermission with the stored values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.beldanix.show.de.piolin.radio"));
							startActivityForResult(intent,
									WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel the operation
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the operation
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's position. With no service
	 * playlist it is handed over directly. If the service's list equals the old one, only the
	 * playback state is copied first. If it differs from the old one and is not the same list as
	 * newPlaylist, nothing is handed over. Otherwise the service's current track is located in
	 * newPlaylist and made current before the state is copied and the list handed over.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Select the track that the service is playing now
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the service's
					// current item. Example: index 4 no longer holds that item, so it is searched
					// in newPlaylist by item, then by URI; found at 6 it becomes current, while
					// not found gives -1, which fails isValidIndex and leaves the index unchanged.
					if (trackIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Follow the service state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A defaultColor of -1 means take the primary color of the toolbar theme attribute; if that
	 * attribute is absent, the text color keeps its previous value. The tint is derived as the
	 * theme's secondary color. Icons use a SRC_IN filter, so each keeps its shape and takes the
	 * text color.
	 */
	private void applyToolbarColor(int defaultColor) {
		if (defaultColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemedContext(this, resId));
				toolbarTextColor = defaultColor;
			}
		} else {
			toolbarTextColor = defaultColor;
		}

		toolbarTintColor = toolbarTextColor;
		int resId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarTextColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarTextColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type only, each failure showing a long toast. Otherwise
	 * SetRingtoneService receives the item, the playlist's audio folder and the type, and its
	 * outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ae = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (ae != null) {
					if (ae.type.isLiveStream()) {
						Toast.makeText(
								Radio245721.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio245721.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// Copy the file and set ringtone
					Intent intent = new Intent(Radio245721.this,
							SetRingtoneService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", ae);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(Radio245721.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio245721.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio245721.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setCurrentTimeText(String text) {
		// Find the current time view if we don't already have a reference
		if (currentTimeView == null) {
			currentTimeView = (TextView) Radio245721.this
					.findViewById(R.id.time_current);
		}

		// Set the time text on the time view
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sets the current index, takes the item from the adapter, and only with both an item and a
	 * bound service hands over the playlist and sends a play intent carrying the index. Clearing
	 * trackTitleView makes the next updateNowPlayingUi write the service's now-playing text, since
	 * it sets the title only when that view is null. If the service is not yet bound, the same
	 * intent is used to bind it.
	 */
	private void playTrack(int index) {
		// Set the track on the playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get the track item
		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem ae = adapter != null ? (AudioItem) adapter.getItem(index)
				: null;

		if (ae != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Send intent to service
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio245721.this,
					audioService.getClass());
			intent.putExtra(
					"com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
					index);
			Radio245721.this.startService(intent);

			// Reset the title view
			trackTitleView = null;

			// If service isn't bound, bind it
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) Radio245721.this
					.findViewById(R.id.track_title);
		}
		// Set the track title on the title view
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected boolean isParentReachable() {
		return Radio245721.sParentChecker.isReachable(this, "material");
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Places a playlist skeleton with this screen's fixed ID, stored shuffle mode, repeat OFF and
	 * owner class on the playlist manager, then asks the manager service to expand it from the
	 * four track resource arrays and save it to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED, whose handler reads getCurrentPlaylist and stops the refresh animation
	 * started here; ERROR_EXPANDING and onStop also stop it.
	 */
	private void expandPlaylist() {
		// Send intent to PlaylistManager service
		Intent i = new Intent(
				"com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio245721_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio245721/radio_playlist_14";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio245721_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio245721_track_files);
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio245721_track_titles);
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio245721_track_descriptions);
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio245721_track_types);
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245721_playlist.json");
		i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(i);

		// Start the refresh animation
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. With both a playlist and a service, a pending auto-play track, or
	 * the first track when shouldRefreshPlaylist is set, may be played.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_radio245721);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// Check if we need to auto-play a track when the activity opens
		if (playlist != null && audioService != null) {
			// Auto-play
			if (autoPlayTrack >= 0) {
				boolean showingServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Because && binds tighter than ||, this plays when the service is stopped, or
				// when it is paused on another list. Example: the service paused on this same list
				// does not restart, but autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused()
						&& !showingServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!shouldRefreshPlaylist)
					return;
				boolean showingServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !showingServicePlaylist) {
					playTrack(0);
				}
			}
			shouldRefreshPlaylist = false;
		}
	}

	/**
	 * Named preferences file, separate from the activity-scoped getPreferences file that holds
	 * scroll position and player state; the shuffle and repeat modes live here.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored name takes priority; valueOf throws if the stored text names no ShuffleMode.
	 * Without one, the mode comes from the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences p = getAudioPreferences();
		String stored = p != null ? p.getString("PLAYLIST_MODE", null) : null;
		if (stored != null)
			mode = Playlist.ShuffleMode.valueOf(stored);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Scrolls to the listIndex saved by saveScrollPosition, or to the top when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int lastTrackPosition = p.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastTrackPosition);
		}
	}

	/**
	 * Uses the first fully visible row; NO_POSITION, reported when no row is fully visible,
	 * becomes 0. The playlist's playback state name and current index are stored alongside.
	 */
	private void saveScrollPosition() {
		// Get the position of the first completely visible track
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			// Write the position to persistent storage
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor edit = p.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Restores visibility because the blinker may have stopped on an invisible tick.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds the same list as this screen, whether playing, paused or
	 * stopped; the receiver and UI updates use it to ignore other lists.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The seek bar is looked up again when null, since onStop drops the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the progress layout in place of the refresh icon; when the menu item does not exist
	 * yet, progressWhenReady defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Acts only when the service holds this screen's list. Shows the position or 0:00, schedules
	 * the one-second position polling while playing, and sets the play and pause buttons. The
	 * title is written only when trackTitleView is null, as it is after playTrack or onStop
	 * cleared it.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter
						.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000L);
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is placed on the manager before the SAVE intent is sent; onStop skips this call
	 * while the manager reports a save in progress.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.action.SAVE",
				null, this, Radio245721_PlaylistManager.class);
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245721_playlist.json");
		Radio245721_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Items are added only for a valid index; each uses the track position as its item ID and the
	 * action as its group, which is how onContextItemSelected decodes them. Track info is offered
	 * only when the item exists.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the title to the track name
			AudioItem ae = playlist.getItem(position);
			if (ae != null) {
				menu.setHeaderTitle(ae.title);
				// Track info option
				menu.add(CM_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Add ringtone option if enabled and the device is a phone
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CM_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			// Add notification sound option if enabled
			if (notificationEnabled) {
				menu.add(CM_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			// Add alarm sound option if enabled
			if (alarmEnabled) {
				menu.add(CM_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// Share option
			if (shareEnabled) {
				menu.add(CM_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The refresh item stays only while refreshPending is true and is then kept in
	 * refreshMenuItem, starting the deferred animation if progressWhenReady is set; otherwise it
	 * is removed and the reference cleared, so the animation calls only update the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the inflater
		MenuInflater inflater = getMenuInflater();
		// Inflate the options menu
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Show the share button if we can
		if (showShareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share button
			menu.removeItem(R.id.share);
		}
		// Get the refresh menu item if it's needed
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			// Remove the refresh button if no refresh is pending
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Repeat items count as handled only when a playlist exists, and shuffle items are reported
	 * unhandled after changing the mode, so both can also reach the superclass. Share builds its
	 * text from the service's now-playing title plus a remote track's URI, else from the
	 * playlist's current item, else from the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			// Expand the playlist again
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String msg = "";
			// Example: now-playing "Night Mix" with a remote current item gives the listening_to
			// text for "Night Mix", a space and the item URI; a title equal to no_track is
			// skipped, leaving just the URI.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, title);
				AudioItem ae = audioService.getCurrentItem();
				if (ae != null && ae.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += ae.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						AppLabels.getLabel(this, playerId));
			}
			// Share the current title
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent startIntent = new Intent(
						audioService.getStopAction(), null,
						Radio245721.this, audioService.getClass());
				Radio245721.this.startService(startIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Adds album, artist and year in brackets, comma-separated, for those present. Example: title
	 * "Song", album "Live", year "1999" gives "Song (Live, 1999)"; a remote track then gets a
	 * space and its URI. An item without a title falls back to its URI, and the result is placed
	 * in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem ae) {
		String result = "";
		if (ae != null) {
			String s = ae.title;
			if (s != null && s.length() > 0) {
				boolean hasAlbum = ae.album != null && ae.album.length() > 0;
				boolean hasArtist = ae.artist != null && ae.artist.length() > 0;
				boolean hasYear = ae.year != null && ae.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += ae.album;
						if (hasArtist)
							s += ", " + ae.artist;
						if (hasYear)
							s += ", " + ae.year;
					} else if (hasArtist) {
						s += ae.artist;
						if (hasYear)
							s += ", " + ae.year;
					} else if (hasYear) {
						s += ae.year;
					}
					s += ")";
				}
				// Append the link of a remote track
				result = ae.isRemote() ? (s.length() > 0 ? s + " " : s)
						+ ae.uri : s;
			} else if (ae.uri != null && ae.uri.length() > 0) {
				result = ae.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * The info dialog's view is inflated on creation and kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; OK and cancel clear showingTrackInfo. Cancelling the progress
	 * dialog cancels the running task, clears the pending item and removes the dialog, so a later
	 * fetch gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(
					this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog. Each of the five optional sections shows its heading, divider
		// and text only when its field is non-empty; otherwise all three are GONE. The title falls
		// back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView screenReaderText;
				// Set the track title
				screenReaderText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (screenReaderText != null) {
					screenReaderText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				// Show or hide Artist field
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show or hide Album field
				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show or hide Year field
				heading = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show or hide SHOUTcast field
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Show or hide Description field
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Set the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem ae = pendingTrackInfoItem;
			if (ae != null) {
				if (ae.type.isLiveStream()) {
					// Live stream: get the listener statistics from the server
					if (hasNewHtml(ae.uri)) {
						pendingTrackInfoItem = ae;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStatsLoaded(ListenerStats stats) {
								// Remember the stream that gave no statistics
								if (stats == null)
									lastBadHtml = ae.uri;
								showTrackInfo(ae, stats);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { ae.uri });
						return;
					}
					// The stream failed last time, so the info is shown at once with the empty
					// statistics sentinel, which setTrackInfo treats as no statistics.
					showTrackInfo(ae, ListenerStats.empty());
					return;
				}
				// Audio file: read its tags in the background
				pendingTrackInfoItem = ae;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null TrackInfo leaves album, artist and year null, so their sections
						// are hidden.
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_PROGRESS);
									// setTrackInfo runs first because it resets album, artist and
									// year to empty; the tag values are assigned after it.
									setTrackInfo(ae, null);
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (ae.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						// Get the path to the audio asset by concatenating
						// the folder and filename with a slash
						String fileName = ae.uri;
						String folder = playlist != null ? playlist.audioFolder : null;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String filePath = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(filePath) });
						return;
					} catch (IOException ioex) {
						// openFd throws when the asset is missing or stored compressed; the dialog
						// then shows the basic info from the playlist item without tags.
						ioex.printStackTrace();

						// Clear the reference to the task
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						// Error, show the basic track info
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									setTrackInfo(ae, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets go to RemoteInfoTask with their
				// URI.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { ae.uri });
				return;
			}
			// No pending item, dismiss progress dialog
			if (handler != null) {
				// The progress dialog is removed in a posted runnable, so the removal happens
				// after showDialog has finished with it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * An item ID of -1 goes to the superclass. Track info sets the pending item and shows the
	 * progress dialog. The three sound groups check the write-settings permission first and
	 * storage second, each only when its flag is enabled. Unknown groups go to the superclass; the
	 * others report handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == CM_GROUP_TRACK_INFO) {
			// Track info
			if (playlist != null) {
				AudioItem ae = playlist.getItem(position);
				if (ae != null) {
					pendingTrackInfoItem = ae;
					// Also starts the task
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
		case CM_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(CM_GROUP_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(CM_GROUP_RINGTONE, position);
				}
			}
			break;
		case CM_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(CM_GROUP_NOTIFICATION_SOUND,
							position);
				} else {
					requestWriteSettingsPermission(
							CM_GROUP_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case CM_GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(CM_GROUP_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(CM_GROUP_ALARM_SOUND,
							position);
				}
			}
			break;
		case CM_GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem ae = playlist.getItem(position);
					if (ae != null) {
						String msg = buildNowPlayingText(ae);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to,
									AppLabels.getLabel(this, playerId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					this.startActivity(intent);
			}
			break;
		// Builds an AudioService play intent for this track with its index, player type, playlist
		// ID, manager action prefix, title and a nested PendingIntent that loads the saved JSON
		// playlist, then gives it to the cache download as its autoplay intent. Each PendingIntent
		// gets a fresh request code from RequestCodes.next, because PendingIntents whose intents
		// differ only in extras are otherwise treated as the same one.
		case CM_GROUP_PREFETCH:
			if (playlist != null) {
				final AudioItem ae = playlist.getItem(position);
				if (ae != null && ae.isDownloadable()
						&& !ae.type.isLiveStream()) {
					// Create a pending intent that will be used to start
					// play back
					int requestCode = RequestCodes.next();
					Playlist p = playlist;
					String title = ae.title;
					Intent intent = new Intent(
							"com.beldanix.show.de.piolin.radio.audio.action.PLAY",
							null, Radio245721.this, AudioService.class);
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
							position);
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
							3);
					if (p != null) {
						intent.putExtra(
								"com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
								p.id);
					}
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio245721_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra(
								"com.beldanix.show.de.piolin.radio.extra.TITLE",
								title);
					}
					// Add the playlist load intent as an extra
					Intent loadIntent = Radio245721_PlaylistManager
							.createLoadIntent(Radio245721.this,
									"Radio245721_playlist.json");
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Radio245721.this,
									RequestCodes.next(), loadIntent, 0));
					// Convert the intent to a pending intent to execute as
					// a service
					PendingIntent pi = PendingIntent.getService(
							Radio245721.this, requestCode, intent, 0);
					if (pi != null) {
						// Queue it up
						if (audioCacheService != null) {
							// With the cache service bound the request goes straight to it;
							// otherwise a DOWNLOAD start intent carries the URI, AUTOPLAY true and
							// the PendingIntent.
							audioCacheService.downloadFile(ae.uri, false,
									true, pi);
						} else {
							// Create download intent for queuing this
							// audio file
							Intent i = new Intent(
									"com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
									ae.uri);
							i.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
									true);
							i.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
									pi);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same routing as prefetch but with AUTOPLAY false and no play intent; live streams and
		// non-downloadable items are skipped.
		case CM_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem ae = playlist.getItem(position);
				if (ae != null && ae.isDownloadable()
						&& !ae.type.isLiveStream()) {
					if (audioCacheService == null) {
						// Create download intent
						Intent i = new Intent(
								"com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
								ae.uri);
						i.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
								false);
						startService(i);
					} else {
						audioCacheService.requestDownload(ae.uri, false);
					}
				}
			}
			break;
		case CM_GROUP_CACHE_DELETE:
			if (playlist != null && audioCacheService != null) {
				final AudioItem ae = playlist.getItem(position);
				if (ae != null)
					audioCacheService.deleteCachedFile(ae.uri);
			}
			break;
		case CM_GROUP_PLAY:
		case CM_GROUP_RESUME:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this list and the menu's track is its
		// current one; other tracks are ignored.
		case CM_GROUP_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Radio245721.this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case CM_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio245721.this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		// For the service's current track of this list, playback seeks to 0 and the cached size is
		// zeroed when the cache service is bound; for any other track only the cached size is
		// zeroed, and only with the cache service. The list redraws when either happened.
		case CM_GROUP_RESET:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// Reset the current track to the beginning
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(
							playlist.getUri(position), 0);
					changed = true;
				}
				// Update list if any changes were made
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy through the bound cache service, or through a DELETE start
		// intent when it is not bound.
		case CM_GROUP_DELETE_DOWNLOAD:
			if (playlist != null) {
				AudioItem ae = playlist.getItem(position);
				if (ae != null) {
					if (audioCacheService == null) {
						Intent i = new Intent(
								"com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
								ae.uri);
						startService(i);
					} else {
						audioCacheService.deleteCachedFile(ae.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Reads the player type preference, binds the playback service unless bound or pending, and
	 * registers three local broadcast receivers for service state, ringtone results and playlist
	 * results. Each receiver is created only when null; onStop unregisters and nulls them, keeping
	 * one registration per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the stream mode
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if needed
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.beldanix.show.de.piolin.radio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for intent broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register for ringtone set intents
			IntentFilter filter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register for playlist intents
			IntentFilter filter = new IntentFilter(
					"com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the track title, time display, and play/pause button icon
		updateNowPlayingUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and player state on every pause, so they are stored before the
	 * screen can be stopped or destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedForConfigChange = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs when the stopped screen returns, for expandable playlists only: a manager status of
	 * EXPANDED expands again, SAVED reloads the JSON with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio245721_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's live scroll position is read from its view here so a recreated dialog
	 * restores the same offset. The pending item is stored only while a fetch is under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save parameters
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO,
					pendingTrackInfoItem);
		savedInstanceState.putString(SAVED_STATE_LAST_TRACK_INFO_WAS_BAD,
				lastBadHtml);
		savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE,
				trackInfoTitle);
		savedInstanceState
				.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST,
				trackInfoArtist);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY,
				progressWhenReady);
		savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION,
				refreshPending);
		savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving and cancels the cache sync
	 * task. It unbinds if bound or a bind is pending, so a bind started in onStart is not left
	 * behind. Receivers are unregistered and nulled so onStart registers them again, and view
	 * references are dropped so they are looked up afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it needs to be saved
		if (playlistExpandable && !Radio245721_PlaylistManager.isSaving(this))
			savePlaylist();

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the content ad
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Order matters: LocalBroadcastManager is obtained before onStart needs it, the controls stub
	 * is inflated before the buttons are looked up, and the list is set up before any playlist
	 * reaches refreshAdapter. Saved state restores info-dialog text and control flags, and the
	 * playlist is then loaded through the manager, built from resources, or left to a load already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio245721_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the ID the controls layout gives its root instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasTrackInfo;

		if (savedInstanceState != null) {
			// Get parameters
			hasTrackInfo = savedInstanceState
					.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = savedInstanceState
					.getString(SAVED_STATE_LAST_TRACK_INFO_WAS_BAD);
			// A fetch interrupted by recreation counts as track info, which makes the playlist
			// load pass an age limit of 0.
			pendingTrackInfoItem = savedInstanceState
					.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

			// Set status text
			if (statusText != null)
				setTrackTitle(statusText);

			// Get control state
			progressWhenReady = savedInstanceState
					.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState
					.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			hasTrackInfo = false;
		}
		// Check if we need to auto-play a track
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		shouldRefreshPlaylist = false;

		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// JSON; otherwise it is built now from the four resource arrays. When a load is running,
		// its result arrives on the playlist receiver after onStart registers it.
		if (!Radio245721_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio245721_track_types,
					R.array.Radio245721_track_files);

			// Load the whole playlist while track info is shown; otherwise
			// only if the saved playlist is a day or more old.
			if (playlistExpandable) {
				refreshPending = true;
				long maxAgeMillis = !showingTrackInfo && !hasTrackInfo ? 86400000L
						: 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Load the resource into a new playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio245721/radio_playlist_14";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Radio245721_track_files,
						R.array.Radio245721_track_titles,
						R.array.Radio245721_track_descriptions,
						R.array.Radio245721_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// We already have a playlist from the PlaylistManager
			if (savedInstanceState == null) {
				// On a fresh start the expandable and refresh flags are recomputed, since no
				// bundle supplies them.
				refreshPending = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio245721_track_types,
						R.array.Radio245721_track_files);
			}
			if (Radio245721_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Force hardware volume buttons to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Update the toolbar icons color
		applyToolbarColor(-1);
	}

	/**
	 * Play hands over this screen's playlist and sends its current index, or 0 without a playlist.
	 * Previous and next go to the service only when it holds this list; otherwise the playlist's
	 * index is moved here and the list redraws. Shuffle toggles the stored mode, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Create a play intent for starting the service
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Radio245721.this,
							audioService.getClass());
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
							3);
					// Send the intent to the service
					Radio245721.this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent startIntent = new Intent(
							audioService.getPauseAction(), null,
							Radio245721.this, audioService.getClass());
					Radio245721.this.startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent startIntent = new Intent(
							audioService.getStopAction(), null,
							Radio245721.this, audioService.getClass());
					Radio245721.this.startService(startIntent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					final Intent startIntent = new Intent(
							audioService.getPreviousAction(), null,
							Radio245721.this, audioService.getClass());
					Radio245721.this.startService(startIntent);
				} else {
					// Stopped, so manually adjust list
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					final Intent startIntent = new Intent(
							audioService.getNextAction(), null,
							Radio245721.this, audioService.getClass());
					Radio245721.this.startService(startIntent);
				} else {
					// Stopped, so manually adjust list
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Example: stored SEQUENTIAL becomes SHUFFLE with the shuffle-on toast; any other
				// mode becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	/**
	 * Cancels a running info task and drops the pending item and the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * The request code is the sound group passed by setRingtoneWithPermission, and
	 * pendingRingtoneType holds the track index. An empty grantResults array means the request was
	 * cancelled. Both pending fields are reset afterwards on every path, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CM_GROUP_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted. Set the ringtone.
				int trackIndex = pendingRingtoneType;
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CM_GROUP_NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int trackIndex = pendingRingtoneType;
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CM_GROUP_ALARM_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				int trackIndex = pendingRingtoneType;
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Clear the fields so we don't do this again
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Back from the system write-settings screen, the setting is checked again. If it is granted
	 * and a request is pending, the request resumes through setRingtoneWithPermission, which may
	 * then ask for storage permission; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST:
			if (canWriteSettings()) {
				// Do whatever was supposed to be done
				if (pendingPermissionRequest != -1
						&& pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingPermissionRequest,
							pendingRingtoneType);
				}
			} else {
				// Cancel the operation
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles playback broadcasts only while the service holds this screen's list. State changes
	 * set the title, play and pause buttons, blinking and progress, then redraw the list; position
	 * changes move the bar and time; text changes set the title; errors show their message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore intents for other playlists
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra(
						"com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
						0);
				// valueOf throws when the STATE extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// On stop the title is blanked unless it already shows no_track.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is replaced by an empty title when
				// the service is stopped and the title does not show no_track, so a stopped player
				// shows no leftover title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// If stopped with a current title, clear the title
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.beldanix.show.de.piolin.radio.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR reaches this branch, since TRACK_CHANGED is excluded by the
				// condition.
				String error = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist manager results. Loaded and expanded playlists replace this screen's list
	 * with repeat OFF and the stored shuffle mode, are synced into the service and shown; a loaded
	 * list is also saved again. A failed load starts an expansion, and the end of an expansion or
	 * an ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only update the service if it has no playlist or has the
				// one shown here
				boolean showingServicePlaylist = true;
				// Computed before the list is replaced, so the check is against the list shown
				// until now. Example: a service with no playlist counts as showing it, while a
				// service holding another list or a missing service does not.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					showingServicePlaylist = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Set the playlist to the newly loaded playlist
				Playlist newPlaylist = Radio245721_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					// Re-save the playlist because it may have been modified
					savePlaylist();

					// Only in that case is the new list handed over again; syncWithServicePlaylist
					// may already have done so.
					if (showingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// If playing back and paused, update the UI
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist must be expanded, so do it
				expandPlaylist();
			} else if ("com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Only update the service if it has no playlist or has the
				// one shown here
				boolean showingServicePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					showingServicePlaylist = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Set the playlist to the newly expanded playlist
				Playlist newPlaylist = Radio245721_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if (showingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the progress animation
				stopRefreshAnimation();
			} else if (!"com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.beldanix.show.de.piolin.radio.Radio245721.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusName = intent
						.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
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
	 * Background pass that brings each playlist item's cache entry in line with network state,
	 * file presence and playback. It returns whether any entry changed, and onPostExecute then
	 * redraws the list. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio245721 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Bring the cache states in line with the playlist
			boolean updated = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// Wi-Fi decides whether downloaded files count as playable; any connection allows
				// queued items to be downloaded.
				boolean downloadAllowed = NetworkUtils.isWifi();
				boolean prefetchAllowed = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, an empty item stands in for the
					// current track. isSameAs then compares each entry against it instead of
					// against the service's item.
					AudioItem curAe = isPlayingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ae = activity.playlist.getItem(i);
						if (ae == null)
							continue;
						String path = ae.uri;
						boolean currentTrack = ae.isSameAs(curAe);
						if (activity.audioCacheService.isItemSaved(path)) {
							CacheItem ci = activity.audioCacheService
									.getItem(path);
							// A pinned entry keeps its flag only on Wi-Fi with its file present;
							// otherwise the flag is cleared.
							if (ci.pinned) {
								// If the file is explicitly downloaded, check
								// that it is still available
								if (!(downloadAllowed && activity
										.isCachedFileAvailable(ci.fileName))) {
									activity.audioCacheService.setItemFlag(path, false);
									updated = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// An unpinned DOWNLOADED entry is flagged playable when on Wi-Fi
								// with its file present and reset to NONE otherwise; either way it
								// counts as an update.
								if (downloadAllowed
										&& activity.isCachedFileAvailable(ci.fileName)) {
									// Playable
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									// Unplayable
									activity.audioCacheService.setItemState(
											path, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// Check queued
							CacheItem.CacheState state = ci.state;
							// Queued entries are downloaded when online, if downloadable and not
							// live. A PLAYING or STREAMING state on a track other than the
							// service's current track of this list is reset to STOPPED.
							if (prefetchAllowed && state == CacheItem.CacheState.QUEUED) {
								if (ae.isDownloadable()
										&& !ae.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(
											ae.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingPlaylist || !currentTrack)) {
								// Clear the playback state of tracks that are
								// no longer playing
								activity.audioCacheService.setItemState(
										path, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// Update the current item for the service
						if (isPlayingPlaylist && currentTrack) {
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves it as is.
							AudioService svc = activity.audioService;
							if (svc.isPlaying()) {
								if (svc.isStreaming()) {
									activity.audioCacheService
											.setItemState(path,
													CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService
											.setItemState(path,
													CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (svc.isPaused()) {
								activity.audioCacheService
										.setItemState(path, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the playback service only the pinned and downloaded checks run;
					// queued and playback states are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem ae = activity.playlist.getItem(i);
						if (ae == null)
							continue;
						String path = ae.uri;
						if (activity.audioCacheService.isItemSaved(path)) {
							CacheItem ci = activity.audioCacheService
									.getItem(path);
							if (ci.pinned) {
								if (downloadAllowed
										&& activity.isCachedFileAvailable(ci.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(path, false);
							} else {
								if (ci.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (downloadAllowed
										&& activity.isCachedFileAvailable(ci.fileName)) {
									// Playable
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									// Unplayable
									activity.audioCacheService.setItemState(
											path, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService svc = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
