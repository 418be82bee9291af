/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService by sending it start-service intents that carry action strings and track indices.
 * The playlist is either built directly from resource arrays or, when it is expandable, loaded and
 * expanded in the background by Radio245731_PlaylistManager, which replies through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. AudioServiceReceiver turns playback
 * broadcasts into title, time, button and blink updates. Context-menu group ids route to ringtone
 * setting (through storage and write-settings permission flows), sharing, track-info dialogs 2 and
 * 3, and cache operations.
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

public class Radio245731 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener,
		PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {
	private static boolean logEnabled = true;

	/**
	 * A single static checker shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the last swatch color other than -1 from onToolbarSwatchReady, which also paints it as
	 * the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. It is saved
	 * as "StatusText" and compared against the no_track string to decide whether a stopped
	 * player's title must be blanked.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceRef when playbackConnection connects, and cleared only in
	 * onDestroy. It is null before the first connection, so nearly every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. It is saved and restored with instance
	 * state and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription are the track-info dialog's contents. Each is filled by
	 * setTrackInfo or by the TrackInfoListener, and a null or empty value hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", so after recreation onCreate knows a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch in flight for pendingItem. Canceling the progress dialog cancels it, and so does
	 * onDestroy, so that a late result opens no dialog.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose stats came back null or empty. isNewHtml uses it so that
	 * stream is not queried again and its info is shown without stats.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list needs expanding by the playlist manager. In that case the
	 * playlist comes from broadcasts rather than being built in onCreate, and it is saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available. The code
	 * that consumes it clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item. It is null until the menu is created, or when the refresh
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh spinner should start as soon as refreshMenuItem exists; it does not mean
	 * the spinner is running. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be visible. Its OK button and cancel clear it,
	 * so a dismissed dialog is not restored after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Reset when the cache service disconnects.
	 */
	private CacheConnectionHandle cacheListener;
	/**
	 * The seekBar, the time and title TextViews and the play, pause and stop buttons are looked up
	 * lazily through findViewById. onStop nulls titleText and seekBar, and playTrack nulls
	 * titleText so the next UI update re-reads the now-playing text.
	 */
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index passed to AppLabels.getLabel for the share message fallback; the default is -1.
	 */
	int stationIndex = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request (codes 1 to 3 and a track
	 * index) across permission prompts and the settings screen. Each flow resets both to -1 when
	 * it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so rapid messages replace each other instead of queuing.
	 */
	private Toast toast = null;
	/**
	 * Replaced by the colors that applyToolbarColor computes from the theme or swatch.
	 */
	private int activeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice. Either one being
	 * set makes onStop unbind, which covers a bind still waiting for its connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These allow flags gate both the context menu entries and the matching branches in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = false;
	private boolean showShareAction = false;
	/**
	 * Flipped on every blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it posts to the main looper. Task callbacks use it to remove
	 * and show dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, where -1 means none. It is consumed once,
	 * either by the service connection or by refreshPlaylistView, whichever finds both the service
	 * and the playlist ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, adopts the service, refreshes the UI and starts blinking if this playlist is
	 * paused. It then reconciles playlists: a non-empty service playlist that isSameAs ours
	 * replaces our object, so indices and state match the service, while an empty or missing one
	 * gets ours handed over. Finally it consumes any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder. Its serviceRef yields the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isTimeTextEnabled();
			updateNowPlayingUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// the service already plays this playlist; adopt its state
						playlist = servicePlaylist;
						// Value 3 is the same player type that every play intent in this activity
						// sends as PLAYER_TYPE.
						audioService.playerType = 3;
						audioService.setAutoPlay(isAudioCacheEnabled());
						isAudioCacheEnabled();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds no tracks, so this activity's playlist becomes the one it
					// plays.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();
				// An explicit auto-play track wins over autoPlayPending. The return skips the
				// track-0 fallback, and both flags are cleared so neither fires again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at "audio_cache.dat" and merges in
	 * "Radio245731_cache.dat". On disconnect, it clears the bound flag and the listener.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio245731_cache.dat");
			isAudioCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
			isAudioCacheEnabled();
		}
	};

	/**
	 * Each invocation of the runnable shows or hides the time text according to blinkState, then
	 * flips it. startProgressBlink starts it for the paused state, and stopProgressBlink stops it.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeText != null) {
				timeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time text. It reposts itself one second
	 * later only while the service reports playing, so the ticking stops on its own once playback
	 * ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through whichever view exists, the seek bar here and the
						// time text in the branch below.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// Path without a seek bar: only the time text is updated.
				isTimeTextEnabled();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeText.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Composes the share text for one track. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)". A remote track then gets " " and its URI appended, and a
	 * track with no title falls back to its URI. The result is formatted into the listening_to
	 * string, and a null track yields that string with an empty name.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String trackTitle = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				String title = track.title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one of artist, album or year is
				// non-empty, and the present parts are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The separating space is added only when something precedes the URI.
				if (track.isRemote()) {
					title = title.length() > 0 ? title + " " : title;
					title += track.uri;
				}

				trackTitle = title;
			} else if (track.uri != null && track.uri.length() > 0) {
				trackTitle = track.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Step after write-settings permission, handling external-storage permission. The pending pair
	 * is stored first so the asynchronous permission result knows which request and track it
	 * belongs to. If the permission is granted, the ringtone is set at once.
	 */
	private void handlePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown first. Its OK button asks for the permission under
			// pendingRequestCode, while Cancel or dismissal abandons the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio245731.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// The result arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to RingtoneManager types 1 (ringtone), 2 (notification)
			// and 4 (alarm).
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, 1);
					break;
				case 2:
					setAsRingtone(trackIndex, 2);
					break;
				case 3:
					setAsRingtone(trackIndex, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Radio245731_playlist.json if it is no older than
	 * maxStaleMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxStaleMillisecs) {
		Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.LOAD", null,
				this, Radio245731_PlaylistManager.class);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245731_playlist.json");
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Completion path for a live stream's stats fetch. Task state is cleared at once, while the
	 * dialog switch (remove progress dialog 3, fill the fields, show dialog 2 scrolled to the top)
	 * is posted to the main handler.
	 */
	private void showTrackInfo(final AudioItem track, final ListenerStats listenerStats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(track, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. With real stats the title gets two line separators
	 * plus the current song title, and the shoutcast text becomes five lines: status, current and
	 * unique listeners, peak, max and bitrate. Artist, album and year are always set empty, so
	 * those dialog sections stay hidden for streams.
	 */
	private void setTrackInfo(AudioItem track, ListenerStats listenerStats) {
		String shoutcast;
		// The comparison with ListenerStats.empty() is by reference, matching the sentinel that
		// callers pass for no stats.
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String line = System.getProperty("line.separator");
			trackTitle = listenerStats.getSongTitle().length() > 0
					? track.title + line + line + listenerStats.getSongTitle() : track.title;
			shoutcast = new StringBuilder()
					.append(getString(listenerStats.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(line)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(listenerStats.currentListeners),
							Integer.valueOf(listenerStats.uniqueListeners))).append(line)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(listenerStats.peakListeners))).append(line)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(listenerStats.maxListeners))).append(line)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(listenerStats.bitrate))).toString();
		} else {
			trackTitle = track.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = track.description;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * separate objects. It stores the name under "PLAYLIST_MODE" in the player preferences and
	 * toasts only when msg is non-empty; the menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, stores its name under "REPEAT_MODE"
	 * and toasts only for a non-empty msg.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * Maps a cache file name to a path through the cache service and checks that the file exists.
	 * It returns false when the cache service is not connected or the name is null or empty.
	 */
	private boolean isCachedFileExisting(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. The cancel
	 * listener covers dismissal by back press or an outside tap.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener yesNoListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, yesNoListener).
				setNegativeButton(android.R.string.cancel, yesNoListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * The pause button shows only when playing and the service's playlist is this activity's;
	 * otherwise play shows. Playback of another playlist therefore leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false for a null URI and for the URI whose stats last came back empty, so that
	 * stream is not queried again.
	 */
	private boolean isNewHtml(String streamPath) {
		return streamPath != null && ! streamPath.equals(lastBadHtml);
	}

	/**
	 * Explains the need for the system write-settings permission. OK opens this package's settings
	 * screen with request code 50, and onActivityResult resumes the pending request from there;
	 * Cancel or dismissal abandons it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track
	 * selected in it. If the service holds a playlist that neither equals the activity's playlist
	 * nor isSameAs the new one, the method returns without touching the service. Otherwise it
	 * keeps the old index when it still points at the service's current item, or else looks that
	 * item up in the new list, first by item and then by URI. It then copies the service's
	 * playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int trackNumber = oldPlaylist.getCurrentIndex();
					// For example, if the old index 3 no longer matches the service's current item
					// because the list was reordered, indexOf on the new list finds where that
					// item went.
					if (trackNumber == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackNumber = newPlaylist.indexOf(item);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOf(item.uri);
							}
						} else {
							trackNumber = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored. The same Toast is reused, so a newer message replaces an
	 * older one on screen.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	/**
	 * A swatch color of -1 means the toolbar theme's primary color is used, and if the theme
	 * attribute does not resolve, activeColor stays as it was. The tint is the theme's secondary
	 * color, with activeColor as fallback. activeColor then tints the play, pause and stop icons
	 * (SRC_IN) and the title and time text.
	 */
	private void applyToolbarColor(int swatchColor) {
		int themeColorsId;
		if (swatchColor == -1) {
			themeColorsId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeColorsId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeColorsId));
				activeColor = swatchColor;
			}
		} else {
			activeColor = swatchColor;
		}

		tintColor = activeColor;
		themeColorsId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeColorsId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeColorsId), activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
	 * is not a live stream. Only type 1 (ringtone) also requires telephony. If every check passes,
	 * SetRingtoneService is started with the item, the playlist's audio folder and the type; each
	 * failing check shows a long toast instead.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String toastMsg = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_LONG);
						toast.show();
					} else if (isPhoneCapable() || ringtoneType != 1) {
						Intent intent =
								new Intent(Radio245731.this, SetRingtoneService.class);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String toastMsg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setCurrentTimeText(String value) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(value);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Marks the index current in the local playlist, then plays it through the service. The item
	 * comes from the adapter and must exist, and the service must be connected; otherwise only the
	 * local index changes. recyclerView must already be set, which onCreate does.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio245731.this, audioService.getClass());
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes updateNowPlayingUi fetch the new now-playing text,
			// because it sets the title only while titleText is null.
			titleText = null;

			// If the service is not bound yet, it is bound with the same play intent, and the
			// connection callback refreshes the UI instead of the call below.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Records the text in statusText first, so it is saved and compared later even if the view
	 * cannot be found.
	 */
	private void setTitleText(String value) {
		statusText = value;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(value);
		}
	}

	private static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * Falls back to OFF when there is no playlist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps RingtoneManager types to display names. Callers in this class pass only 1, 2 or 4; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a playlist expansion. An empty playlist with the fixed id, the current shuffle mode
	 * and repeat OFF is published as the manager's current playlist. Then the EXPAND request is
	 * sent with the four resource arrays, asking for the result to be saved to the JSON file. The
	 * refresh spinner starts, and PLAYLIST_EXPANDED or ERROR stops it.
	 */
	private void startPlaylistExpand() {
		Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio245731_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio245731/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio245731_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio245731_track_files);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio245731_track_titles);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio245731_track_descriptions);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio245731_track_types);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245731_playlist.json");
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
	 * current playlist, then restores the saved scroll position. With a service and a playlist,
	 * pending auto-play runs only if the service is stopped, or paused on a different playlist, so
	 * ongoing playback is not interrupted. The auto-play request is consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio245731));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing pending: the early return leaves autoPlayPending untouched.
				if (!autoPlayPending) {
					return;
				}
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Player settings live in a preferences file named after AudioActivity, not in this activity's
	 * own preferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved under "listIndex" in this activity's own preferences, or to 0 if
	 * none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int restorePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restorePosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's playback state name and current index. It runs in onPause and before a refresh,
	 * so refreshPlaylistView can restore the scroll afterwards.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Forces the time text visible after stopping, so it cannot stay hidden halfway through a
	 * blink. Without a time view the blinker is left running.
	 */
	private void stopProgressBlink() {
		if (progressBlinker != null && timeText != null) {
			progressBlinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, a device without
	 * telephony, returns false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, the spinner view replaces it and nothing stays pending. Otherwise
	 * refreshInProgress is set, so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean flag;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			flag = false;
		} else {
			// start once the options menu has been created
			flag = true;
		}
		refreshInProgress = flag;
	}

	/**
	 * Restores the plain refresh item and clears any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void startProgressBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Refreshes the title, time and buttons only while the service plays this activity's playlist.
	 * The title is fetched only when titleText is null, as after playTrack or onStop. While
	 * playing, progressRunnable is scheduled one second out to keep the time moving.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (titleText == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The SAVE request carries only the file name, so the playlist itself is handed to the manager
	 * through setCurrentPlaylist first.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.action.SAVE", null,
				this, Radio245731_PlaylistManager.class);
		serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
				"Radio245731_playlist.json");
		Radio245731_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id is the track index and its group id is the action. onContextItemSelected
	 * decodes both. Track info is offered only for a non-null item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemNumber) {
		if (playlist != null && playlist.isValidIndex(itemNumber)) {
			AudioItem item = playlist.getItem(itemNumber);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && isPhoneCapable()) {
				menu.add(1, itemNumber, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, itemNumber, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245731_activity_title);
	}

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If permission is now granted
	 * and a request is pending, the flow continues to the storage-permission step; otherwise the
	 * pending pair is cleared. The superclass always sees the result as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handlePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-sends the whole playlist and its current index (0 without a playlist), so the
	 * service starts or resumes this activity's list. Prev and next go to the service only when it
	 * holds this playlist; otherwise they just move the local selection and redraw. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio245731.this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Radio245731.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Radio245731.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							Radio245731.this, audioService.getClass()));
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
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null,
							Radio245731.this, audioService.getClass()));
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	/**
	 * Decodes the menu item: its id is the track index and its group id is the action. An id of -1
	 * is not a track entry and goes to the superclass, as do unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemNumber = item.getItemId();
		if (itemNumber == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3; onPrepareDialog for that dialog
		// starts the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemNumber);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Ringtone groups 1 to 3 first need write-settings permission, then storage permission.
		// Both steps carry the same request code and track index.
		switch (groupId) {
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						handlePermissionAndSet(1, itemNumber);
					} else {
						requestWriteSettingsPermission(1, itemNumber);
					}
				}
				break;
			case 2:
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						handlePermissionAndSet(2, itemNumber);
					} else {
						requestWriteSettingsPermission(2, itemNumber);
					}
				}
				break;
			case 3:
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						handlePermissionAndSet(3, itemNumber);
					} else {
						requestWriteSettingsPermission(3, itemNumber);
					}
				}
				break;
			case 4:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemNumber);
						if (audioItem != null) {
							String msg = buildNowPlayingText(audioItem);
							// An empty message falls back to the station label from AppLabels.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										AppLabels.getLabel(Radio245731.this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download then play. A PendingIntent that plays this track through AudioService is
			// built and carries the playlist id, the manager prefix, the title and a second
			// PendingIntent that reloads the playlist JSON. The cache service fires it once the
			// download completes.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemNumber);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, so the two
						// do not overwrite each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
								null, Radio245731.this, AudioService.class);
						serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", itemNumber);
						serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio245731_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio245731_PlaylistManager.createLoadIntent(Radio245731.this,
								"Radio245731_playlist.json");
						serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Radio245731.this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(Radio245731.this, requestCode, serviceIntent, 0);
						if (playIntent != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with autoplay starts it.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, playIntent);
							} else {
								Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playIntent);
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
			// Download only, with autoplay false, either directly or through a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemNumber);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.requestDownload(audioItem.uri, false);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemNumber);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemNumber);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							Radio245731.this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							Radio245731.this, audioService.getClass()));
				}
				break;
			// For the service's current track, it rewinds to 0 and resets the cached size. For any
			// other track, only the size is reset, and only while the cache is bound. The list
			// redraws only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemNumber), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemNumber), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, either directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemNumber);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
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
	 * The controls stub must be inflated before the buttons are looked up. Saved state is restored
	 * next, then the auto-play track is read from the intent. If the playlist manager is idle, an
	 * expandable playlist is loaded asynchronously, while a fixed one is built from resources and
	 * shown at once. If the manager is busy, expandability is recomputed only on a fresh start,
	 * and the spinner starts while it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showTrackInfo = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio245731_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was cut short by recreation.
			showTrackInfo = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (! Radio245731_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio245731_track_types, R.array.Radio245731_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// reload at once when track info is being restored, otherwise accept a day-old playlist
				long maxAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio245731/radio_playlist_23";
				expander = expander.withResources(this, R.array.Radio245731_track_files,
						R.array.Radio245731_track_titles,
						R.array.Radio245731_track_descriptions,
						R.array.Radio245731_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio245731_track_types,
						R.array.Radio245731_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio245731_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Uses the theme's colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the managed dialogs: 2 is the track-info view and 3 is an indeterminate progress
	 * dialog. The content comes from onPrepareDialog on each showing, not from here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Canceling acts only while a fetch is in flight: it cancels the task, forgets the
				// item and discards the dialog so it is rebuilt next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action either shows on the toolbar or is removed.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner deferred by
		// startRefreshAnimation is started now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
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
	 * Cancels any info fetch so its callback cannot show dialogs after destruction, then drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saving the list state first lets refreshPlaylistView restore the scroll after the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends a remote item's URI. Without a service track it uses the local current item,
			// and finally the station label.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						msg = msg.length() > 0 ? msg + " " : msg;
						msg = msg + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to,
							AppLabels.getLabel(Radio245731.this, stationIndex));
				}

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
					startService(new Intent(audioService.getStopAction(), null,
							Radio245731.this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * Fills the managed dialogs before each showing. Dialog 2 shows the title, or the
	 * track_has_no_title string, and for artist, album, year, shoutcast and description it shows
	 * the heading, divider and text only when the value is non-empty. Dialog 3 starts the fetch
	 * that will replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
							trackTitle :
							getString(R.string.track_has_no_title));
				}

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackDescription);
						infoText.setVisibility(View.VISIBLE);

						// restore the scroll position saved with the instance state
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout has sized the content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStatsLoaded(ListenerStats stats) {
								if (stats == null || stats == ListenerStats.empty()) {
									// Recording the URI makes isNewHtml skip the network query
									// next time.
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, stats);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						trackTitle = info != null && info.title != null && info.title.length() > 0
								? info.title : audioItem.title;
						trackArtist = info != null ? info.artist : null;
						trackAlbum = info != null ? info.album : null;
						trackYear = info != null ? info.year : null;
						trackShoutcast = "";
						trackDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.audioFolder : null;
						// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
						// or empty folder uses the URI as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(Radio245731.this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// No pending item, as when the dialog is re-prepared after the fetch ended, so the
			// progress dialog is closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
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
	 * A grant for code 1, 2 or 3 sets the pending track as ringtone (type 1), notification (type
	 * 2) or alarm (type 4); a denial does nothing further. The pending pair is cleared in every
	 * case, including codes meant for the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens on return:
	 * EXPANDED triggers a fresh expansion, and SAVED reloads the file if it is at most a day old
	 * (86400000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio245731_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Called when the activity is being recreated for a configuration change, so the flag marks
	 * that.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the player type and binds the service with a START intent unless a bind is already
	 * done or pending. Each receiver is created and registered only while its field is null, and
	 * onStop unregisters it and nulls the field, so each start and stop pair keeps one
	 * registration. The final UI refresh does nothing until the service is connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
					Radio245731.this, AudioService.class);
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task and unbinds if a bind was done or requested. It unregisters the three receivers,
	 * drops the cached title and seek views so they are looked up again, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Radio245731_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A color of -1 means no swatch, so the controls keep their background. The group value is
	 * passed to applyToolbarColor, where -1 again selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int group) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(group);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. It reads
	 * the action and takes no further step for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED adopts the manager's playlist, syncs it into the
	 * service, shows and saves it, and refreshes the UI. NOT_LOADED falls back to expanding from
	 * resources. EXPANDED adopts the result without saving, since the expand request already asked
	 * for a save, and always stops the spinner. ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or plays the old one, which decides whether the service is handed the new
				// object.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Read before the swap so the user's current repeat and shuffle settings override
				// those stored in the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio245731_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeTextEnabled();
					updateNowPlayingUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
					isAudioCacheEnabled();
				}
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio245731_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAudioCacheEnabled();
				}

				stopRefreshAnimation();
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.Radio245731.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (errorStr != null) {
					// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
					// IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
		}
	}

	/**
	 * Handles the service's broadcasts, but ignores all of them unless the service holds this
	 * activity's playlist. STATE_CHANGED drives the buttons, blinking and title, then redraws the
	 * list. POSITION_CHANGED moves the time display. NOW_PLAYING_TEXT_CHANGED and ERROR set the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
				// other value, including null.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// While preparing, the pause button shows at once and the position resets to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// A stopped player blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						isSeekBarEnabled();
						isTimeTextEnabled();
						// Playing runs the full refresh, which also restarts the one-second
						// position ticker.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isTimeTextEnabled();
				int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
				setCurrentTimeText(formatTime(position));
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String msg = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the title is not the placeholder, so a stopped player
				// shows no stale track.
				if (msg != null && msg.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
				} else {
					msg = getString(R.string.no_track);
				}
				setTitleText(msg);
				return;
			}
			if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, off the main thread, and
	 * returns a Boolean telling whether any record changed. onPostExecute redraws the list when it
	 * did and the task was not cancelled. activity must be assigned before execute, since it is
	 * read without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio245731 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean playlistChanged = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageReady = isExternalStorageMounted();
				boolean connected = NetworkUtils.isOnline();
				// With a service, pinned records whose file is gone are unpinned, and DOWNLOADED
				// records are pinned if their file exists or reset to NONE if not. QUEUED
				// downloads are re-requested when online. PLAYING or STREAMING records that are
				// not the current track become STOPPED. The current track gets STREAMING, PLAYING
				// or PAUSED from the service, and a stopped current track is left alone.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item in the comparisons below.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isItemSaved(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.pinned) {
									// the local copy is gone or unreachable
									if (!(storageReady && activity.isCachedFileExisting(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(path, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (connected && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.requestDownload(audioItem.uri, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							if (isCurrentPlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(path, state);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run: a pinned record with its file
					// present is skipped, and only DOWNLOADED records among the unpinned are
					// checked.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.cacheService.isItemSaved(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.pinned) {
									if (storageReady && activity.isCachedFileExisting(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileExisting(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(path, true);
									} else {
										activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * The result is the Boolean from doInBackground. Nothing is redrawn if the task was
		 * cancelled or nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean) result;
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
