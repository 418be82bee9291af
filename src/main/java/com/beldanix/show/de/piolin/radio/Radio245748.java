/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with play, pause and stop buttons, a time display that updates every second and blinks, and a
 * context menu for each track. The playlist is built straight from string-array resources, or,
 * when those resources describe an expandable list, it comes from a background playlist-manager
 * service that loads a saved JSON file or expands the tracks and answers with local broadcasts.
 * onStart binds the audio service and registers three local receivers, and onStop saves the
 * expandable playlist, unbinds and unregisters them, so service callbacks and broadcasts arrive
 * only between those two calls. Per-track actions such as track info, setting a ringtone,
 * notification or alarm sound, sharing and downloading run through managed dialogs, permission
 * requests and the audio cache service.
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
 * Implements the button click listener, the row click and context-menu callbacks of
 * AudioListAdapter, and the playlist event listeners, so every one of these UI events is routed
 * back into this activity.
 */
public class Radio245748 extends AndromoActivity implements
	 View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener
{
	// region Declarations

	private static final String prefsFile = "com.beldanix.show.de.piolin.radio.AudioActivity";

	/**
	 * Player type sent to the audio service, both by assigning audioService.playerType and as the
	 * PLAYER_TYPE extra on play and bind intents; it shares the value 3 with
	 * DIALOG_DOWNLOADING_INFO, but the two are never compared with each other.
	 */
	private static final int MEDIA_PLAYER = 3;
	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while track info is fetched; onPrepareDialog starts the fetch each
	 * time this dialog is shown.
	 */
	private static final int DIALOG_DOWNLOADING_INFO = 3;

	private static boolean initialLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle; it is saved as "StatusText" and restored in onCreate, and
	 * the stop handlers compare it to the no_track string to decide whether to clear the title.
	 */
	private String nowPlayingText;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; onStop, onRestart and the receivers only save, reload or expand through the manager
	 * when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only from
	 * a retain call until the next pause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, the next service connection or adapter update plays track 0; onCreate resets it
	 * to false, and both consumers clear it after one use.
	 */
	private boolean needsAutoPlay;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu reads it and starts the spinner then, and it is saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Null until the menu is created and also whenever the menu drops the refresh item, so the
	 * spinner methods must check it.
	 */
	private MenuItem refreshMenuItem;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; non-null means a fetch is pending, and it is parcelled in
	 * onSaveInstanceState so onCreate can tell that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * These text fields feed the track info dialog; they are filled by fillTrackInfo or by the
	 * TrackInfoListener in onPrepareDialog, saved across recreation, and any field that is null or
	 * empty hides its heading, line and text view.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running info fetch, kept so it can be cancelled in onDestroy or when the progress dialog is
	 * cancelled; result callbacks reset it to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the description in the info dialog; saved only while the dialog is
	 * showing and reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it
	 * stays null until the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Uri of a live stream whose stats came back null or empty; hasNewHtml compares against it so
	 * a second request for that stream skips the network and shows the info dialog with
	 * ListenerStats.empty() at once. It is volatile and saved under the key "LastBad7Html", which
	 * must match in both save and restore.
	 */
	volatile String lastBadHtml;

	// Playlist and adapter
	private Playlist playlist;
	/**
	 * Created in onCreate; its adapter is set up lazily by updateAdapter, so code that reads
	 * getAdapter() must allow null.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used by saveListPosition and restoreListPosition to keep the first visible row across
	 * visits.
	 */
	protected LinearLayoutManager layoutManager;

	// Service communications
	private AudioService audioService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Local broadcast manager, obtained in onCreate before onStart registers any receiver.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is set once the connection callback fires; bindPending is set when bindService
	 * is called, so onStart does not bind twice while a connection is still on its way. onStop
	 * unbinds if either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Callbacks for the audio service binding; the connect callback syncs the UI and then adopts
	 * or installs the playlist and triggers any requested auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is read from the binder's serviceRef; the checks below allow it
			// to be null.
			audioService = ((ServiceBinder<AudioService>)binder).serviceRef.get();
			serviceBound = true;

			// Update status message
			syncPlaybackState();

			// When the service is paused on this playlist, the blink started elsewhere is stopped
			// so the time text holds still.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				stopBlinking();

			// A service playlist that isSameAs ours replaces our own instance, so the activity,
			// the adapter and the service share one object and its current index and playback
			// state.
			if (playlist != null && audioService != null) {
				// Replace our reference to the active playlist with the one that is currently playing
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSameAs(current)) {
						playlist = current;

						// Every path that hands this playlist to the service also sets the player
						// type and turns off the service's auto-play.
						audioService.playerType = MEDIA_PLAYER;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);
					}
				}
				else {
					// Active playlist in the service is not set so make sure that it gets set
					audioService.setPlaylist(playlist);
					audioService.playerType = MEDIA_PLAYER;
					audioService.setAutoPlay(false);
				}

				// An AutoPlayTrack index from the launch intent wins over needsAutoPlay; for
				// example AutoPlayTrack=2 plays index 2, then resets autoPlayIndex to -1 and
				// needsAutoPlay to false, and the return skips the track-0 branch.
				if (autoPlayIndex >= 0) {
					// Auto-play track if we get here after connecting to the service
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					needsAutoPlay = false;
					return;
				}
				if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; onStart reads it to decide whether to bind again.
			serviceBound = false;
		}
	};

	// Cache service
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Callbacks for the cache service binding; on connect the service's current file is set to
	 * "audio_cache.dat" and then loadAndMerge is called with this activity's cache file, in that
	 * order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio245748_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader handle is dropped on disconnect together with the bound flag.
			activeLoader = null;
		}
	};

	// State
	private boolean needsRefresh;
	/**
	 * Button references are looked up lazily and may stay null if the inflated layout lacks them;
	 * updatePlayPauseButtons retries the lookup.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Set to null in onStop and looked up again only by resetSeekBar, so progressUpdater and the
	 * position broadcast must handle a null seek bar.
	 */
	private SeekBar seekBar;
	/**
	 * Toggled on each blink tick; true means the next tick shows the time view.
	 */
	private boolean blinkVisible;
	/**
	 * Created on the thread that builds the activity, which is the main thread; fetch results are
	 * posted through it before touching dialogs or views.
	 */
	private final Handler handler = new Handler();
	private CacheConnectionHandle activeLoader;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Layout
	private int toolbarColor;
	/**
	 * 0xDF is an alpha of 223 out of 255 on white; this value stays in use if the theme attribute
	 * cannot be resolved.
	 */
	private int primaryColor = 0xDFFFFFFF; // Default text color for toolbar (unless overridden by theme)
	/**
	 * Recomputed from primaryColor and the toolbar theme by applyToolbarColors.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	// Temp
	private boolean ringtoneEnabled = false;
	/**
	 * Feature switches checked by both onCreateItemContextMenu and onContextItemSelected; they
	 * start as false, so the related menu entries are not added and the matching actions are
	 * ignored.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	/**
	 * Index of a track to play on launch, read from the AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Passed to AppLabels.getLabel to build share text when no track text is available.
	 */
	int defaultIndex = -1;

	// Cache state
	private CacheSyncTask cacheTask;
	/**
	 * One Toast is kept and reused by showToast.
	 */
	private Toast toast = null;

	// Permissions
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this remembers the pending sound request across the
	 * permission dialog and the system settings screen; -1 in either means nothing is pending, and
	 * every outcome resets both.
	 */
	private int permissionTrackIndex = -1;

	// Makes the current time text blink
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick applies the current blinkVisible and then flips it, so ticks alternate the
		// time view between visible and invisible; for example tick one shows it and tick two
		// hides it.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position, where -1 shows "0:00", and
	 * posts itself again after 1000 ms only while the service reports playing, so the loop stops
	 * by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run(){
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(getTimeText(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep it running automatically if we are playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(getTimeText(position));
					else
						setCurrentTimeText("0:00");

					// Keep it running automatically if we are playing
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// endregion

	// region Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// NOTE: Do NOT set layout here. Must set it in setContentView()

		super.onCreate(savedInstanceState);

		// Needed by onStart, which registers the receivers through this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// Action bar
		setToolbarTitle(R.string.Radio245748_activity_title);

		// Inflate the play controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the music_controls stub slot; NO_ID leaves the
		// inflated root with the id it has in its own layout, and a failed inflate hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View newControls = stub.inflate();
			if (newControls == null)
				stub.setVisibility(View.GONE);
		}

		// Get references to UI components and register click handlers.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Each click goes to onClick, which tells the buttons apart by view id.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true); // Size of items will not change as user interacts with them

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info fetch was in progress before recreation; it keeps the saved
		// playlist from being treated as expired.
		boolean gettingTrackInfo = false;
		// These reads mirror onSaveInstanceState key for key; a changed key on either side
		// silently restores the default instead.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			nowPlayingText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service connects and sends fresher
			// text.
			if (nowPlayingText != null)
				setTrackTitle(nowPlayingText);
			// Restores the spinner request so onCreateOptionsMenu can restart the refresh
			// animation.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle new intent
		Intent intent = getIntent();
		if (intent != null) {
			// Check to see if we should auto-play a track
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is off on launch; only an explicit AutoPlayTrack index starts
		// playback.
		needsAutoPlay = false;

		// The manager is already busy, so no second load is started; its result reaches
		// PlaylistManagerReceiver once onStart has registered it.
		if (Radio245748_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is currently loading or expanding the track list in the background
			if (savedInstanceState == null) {
				// Computed only on a fresh start; after recreation the restored needsRefresh and
				// playlistExpandable are kept.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio245748_track_types, R.array.Radio245748_track_files);
			}

			// The spinner is shown only while the manager is expanding, not while it is merely
			// loading.
			if (Radio245748_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio245748_track_types, R.array.Radio245748_track_files);
			if (playlistExpandable) {
				// Never expire a playlist if we are showing track info or getting track info
				long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				// Keeps the refresh item in the options menu for expandable playlists.
				needsRefresh = true;
				// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
				// latter makes the receiver expand the playlist.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Playlist cannot be expanded
				// Get track files, titles, descriptions and track types from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same id as expandPlaylist uses, so the resource-built and manager-built
				// playlists carry the same identity.
				builder.id = "Radio245748/radio_playlist_39";
				// Track files, titles, descriptions and types come from four parallel string
				// arrays.
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio245748_track_files, R.array.Radio245748_track_titles, R.array.Radio245748_track_descriptions, R.array.Radio245748_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				// With a fixed resource playlist the adapter can be filled right away, with no
				// manager round trip.
				playlist = resourceBuilder.build();

				// Set adapter
				updateAdapter();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into the contentAdLayout container of the layout.
		AdManager.loadBanner(this, adBox);

		// Used to reset spinner if there is a configuration change
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read from the default display; a null display leaves displayRotation at
		// -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply custom colors if needed
		int projectColor = -1;
		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		applyToolbarColors(projectColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returning false leaves window colors to the base activity's defaults.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int projectColor, int accentColor) {
		// -1 means no project color was supplied, so the controls keep their background; any other
		// value colors the music_controls box and is stored in toolbarColor.
		if (projectColor != -1) {
			toolbarColor = projectColor;

			// Set media box color
			LinearLayout box = (LinearLayout) findViewById(R.id.music_controls);
			if (box != null)
				box.setBackgroundColor(toolbarColor);
		}

		// The accent color becomes the icon and text color; -1 again falls back to the theme.
		applyToolbarColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Set our layout
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title string is used for the toolbar and for analytics.
		return getString(R.string.Radio245748_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		// Act on delayed ad load
		super.onDelayedAdLoad();

		// Show the ad
		LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Reloads the banner into the same container once the delayed ad load fires.
		AdManager.loadBanner(this, adBox);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause(){
		// The list position is written on every pause, so restoreListPosition sees the latest
		// scroll after any return.
		super.onPause();

		// Write out list state
		saveListPosition();

		// Pause comes before onRetainCustomNonConfigurationInstance, so the flag is true only from
		// that retain call until the next pause.
		retainingConfig = false;
	}

	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the worker thread if it is running; the task reference and
		// pending item are dropped so nothing refers to a finished fetch.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// The service reference is dropped here, while unbinding happens in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when a fetch is pending; onCreate treats the key's presence as "was getting
		// track info".
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live dialog only while it is showing; otherwise no scroll
		// key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		// Saved so a refresh spinner requested before the menu existed survives recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", nowPlayingText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the activity is being recreated for a configuration change, until the next
		// onPause clears the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		// Binds the service and registers the receivers each time the activity becomes visible;
		// onStop undoes all of it.
		super.onStart();

		// The player type is re-read each start, so a changed preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service (create it if needed)
		if (!serviceBound && !bindPending) {
			// Set before bindService, so a repeated onStart before onServiceConnected does not
			// issue a second bind.
			bindPending = true;
			// The START action carries MEDIA_PLAYER as player type, and BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", MEDIA_PLAYER);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register player service receiver
		if (audioReceiver == null) {
			// The audio receiver listens for five service broadcasts: state change, now-playing
			// text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register ringtone receiver
		if (ringtoneReceiver == null) {
			// Results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
			IntentFilter ringtoneFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			// Manager answers for load, not-loaded, save, expand and error, all under this
			// activity's own action prefix.
			IntentFilter playlistFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Get play state
		syncPlaybackState();
	}

	@Override
	public void onStop() {
		// Saves the playlist, cancels the cache task, then tears down the service binding and all
		// three receivers.
		super.onStop();

		// Save the expandable playlist unless the manager is already saving it
		if (playlistExpandable && !Radio245748_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel(true) makes doInBackground's isCancelled checks end its loops early, and
		// onPostExecute skips the list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from player service
		if (serviceBound || bindPending) {
			// A pending bind is unbound too, which cancels a connection that has not yet arrived.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unregister player service receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release UI references
		trackTitleView = null;
		// With the seek bar released, position updates only set the time text until resetSeekBar
		// looks it up again.
		seekBar = null;
		// Also clears refreshing, so the spinner is not restarted the next time the menu is
		// created.
		stopRefreshAnimation();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
		// ringtone, notification and alarm; for example code 3 grants lead to
		// setTrackAsSound(index, 4). Empty grantResults do nothing, and the pending fields are
		// reset for every code.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(permissionTrackIndex, 1);
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(permissionTrackIndex, 2);
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(permissionTrackIndex, 4);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists react: the status the manager recorded while the activity was
		// stopped decides between starting another expand and reloading the saved file.
		super.onRestart();

		if (playlistExpandable) {
			// Ads resume here only on the expandable path.
			AdManager.resume();

			PlaylistStatus status = Radio245748_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Playlist has been expanded while the app was in the background
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Playlist has been saved while the app was in the background
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	// endregion

	// region Private methods

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts the manager's EXPAND action; the playlist shell carrying id, modes and owner class
	 * goes through the manager's static setter, while the intent carries the four resource-array
	 * ids, the JSON file name and SAVE_AFTER_EXPANDING=true.
	 */
	private void expandPlaylist() {
		// Get track files, titles, descriptions and track types from resources
		Intent expand = new Intent("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245748_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio245748/radio_playlist_39";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist expander = builder.build();

		// The shell is handed over before startService, so the setter has run by the time the
		// intent is delivered.
		Radio245748_PlaylistManager.setCurrentPlaylist(expander);
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245748_track_files);
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245748_track_titles);
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245748_track_descriptions);
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245748_track_types);
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245748_playlist.json");
		expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The answer comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop
		// the spinner started below.
		startService(expand);

		// Show busy animation
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager loads the saved JSON file, and maxAgeMillis is passed along for it to judge
		// whether the file is too old.
		Intent load = new Intent("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.LOAD", null, this, Radio245748_PlaylistManager.class);
		load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245748_playlist.json");
		load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * The index is stored on the local playlist even without a service; the play intent is sent
	 * only when the adapter has an item at that position and the service is connected.
	 */
	private void playTrack(final int position) {
		// Set the track as the current track (note that we may not have a reference to the service yet)...
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Set the playlist
			audioService.setPlaylist(playlist);
			// Set player type
			audioService.playerType = MEDIA_PLAYER;
			audioService.setAutoPlay(false);

			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
			// Start it up
			startService(play);
			// syncPlaybackState sets the title only when this view is null, so clearing it here
			// makes the next sync show the new track's text from the service.
			trackTitleView = null;

			// Make sure that the service is running
			if (!serviceBound) {
				bindPending = true;
				bindService(play, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackState();
		}
	}

	/**
	 * Installs a manager-built playlist on the service; if the service plays a different playlist
	 * that isSameAs the new one, its current track is carried over. For example, index 4 still
	 * matching the service's item stays 4; an index of -1 with the service's item at position 6 in
	 * the new list becomes 6.
	 */
	private void setPlaylistFromManager(Playlist list) {
		// Sets the playlist from the manager on the AudioService, keeping the current track if possible
		if (audioService != null && list != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Playlist.prepare() runs before the service's playlist is compared with ours.
				Playlist.prepare();

				// Callers assign playlist = list before calling, so this branch runs when the
				// service still holds an older instance.
				if (!currentPlaylist.equals(playlist)) {
					// A service playing an unrelated playlist is left untouched, and the method
					// returns without installing the list.
					if (!currentPlaylist.isSameAs(list))
						return;

					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Try to find the track that is playing on the service in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Pick the first playlist item with the same URI
							currentIndex = list.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = list.indexOf(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index of -1 or one past the new list's end is not applied, so the new
					// list keeps its own current index.
					if (list.isValidIndex(currentIndex))
						list.setCurrentIndex(currentIndex);
				}

				// The new list takes over the service's playback state, so the list shows the
				// right play or pause state.
				list.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(list);
			// Set player type
			audioService.playerType = MEDIA_PLAYER;
		}
	}

	private void savePlaylist() {
		// Save current playlist to the cache
		Intent save = new Intent("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.action.SAVE", null, this, Radio245748_PlaylistManager.class);
		save.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245748_playlist.json");
		Radio245748_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void syncPlaybackState() {
		// Does nothing unless the service is playing this activity's playlist, so the controls
		// never reflect another playlist.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				// A position of -1 means the service has no position yet and shows "0:00".
				setCurrentTimeText(position != -1 ? getTimeText(position) : "0:00");

				// Keep the current time updated while playing
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setCurrentTimeText("0:00");

			// Update buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playing this playlist, and play otherwise, so
		// exactly one of the two is visible when both exist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking() {
		// Starts the blink controller with the toggle runnable and makes the time visible at once;
		// nothing happens until the time view exists.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		// Stopping leaves the view's visibility as the last tick set it.
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	private void resetSeekBar() {
		// Looks the seek bar up again after onStop released it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// file at the service's item path must exist on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes under a fixed file name; the list position uses
		// getPreferences, a separate per-activity file.
		return getSharedPreferences(prefsFile, MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		// Check for null references
		if (audioService == null || playlist == null)
			return false;

		// isSameAs decides identity; a null service playlist is passed straight to it.
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * swap in the current playlist, restore the scroll position, and then may start auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// First time initialization
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245748));
		}
		else {
			// Update the dataset and refresh the list
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to previous position
		restoreListPosition();

		// Auto-play fires only if the service is stopped, or is paused on a different playlist.
		// If the service is already playing, the request is dropped. autoPlayIndex and
		// needsAutoPlay are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				// For example, autoPlayIndex 2 with the service paused on this same playlist plays
				// nothing and still resets the index to -1.
				boolean sameForLoading = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameForLoading))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (needsAutoPlay) {
				boolean sameForLoading = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameForLoading))
					playTrack(0);
			}

			needsAutoPlay = false;
		}
	}

	/**
	 * -1 derives primaryColor from the toolbar theme; a theme attribute that resolves to 0 leaves
	 * primaryColor at its previous value. secondaryColor starts equal to primaryColor and is
	 * recomputed from the theme when the attribute resolves.
	 */
	private void applyToolbarColors(int gettingStoredNonDefaultColor) {
		if (gettingStoredNonDefaultColor == -1) {
			// Calculate default fallback from the toolbar theme
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context skyColor = ThemeUtils.getThemedContext(this, resId);
				primaryColor = ThemeUtils.getPrimaryColor(skyColor);
			}
		} else {
			// A user-defined value for the primary color
			primaryColor = gettingStoredNonDefaultColor;
		}

		// Set secondary color
		secondaryColor = primaryColor;
		final int skyColorResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (skyColorResId != 0) {
			final Context themeColor = ThemeUtils.getThemedContext(this, skyColorResId);
			secondaryColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
		}

		// Set primary color for media control icons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Set primary color for title and time text fields
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily, because onStop releases several control references.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String trackText) {
		// The text is recorded before the view lookup, so onSaveInstanceState keeps it even when
		// the view is missing.
		nowPlayingText = trackText;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackText);
	}

	private void startRefreshAnimation() {
		// Replaces the refresh item with a progress layout when the menu exists; otherwise the
		// request is kept in refreshing for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		} else {
			// Menu item not yet available, so start it when the menu is created
			refreshing = true;
		}
	}

	private void stopRefreshAnimation() {
		// Restores the plain refresh item and drops any deferred request.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshing = false;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The mode is taken first from the local playlist, then from the service, and is
		// SEQUENTIAL when neither exists; unlike getRepeatMode it does not read the saved
		// preference.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// Get shuffled state from local playlist
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				// Get shuffle state from service
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Writes the mode to the local playlist, to the service's playlist and to PLAYLIST_MODE in
	 * prefs; commit writes synchronously. A null or empty toast shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Save new state to local playlist
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist aPlaylist = null;
		if (audioService != null)
			aPlaylist = audioService.getPlaylist();
		if (aPlaylist != null)
			aPlaylist.shuffleMode = mode;

		// Save new state to shared prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null && playlist.repeatMode != null)
			return playlist.repeatMode;
		// valueOf throws IllegalArgumentException if the stored REPEAT_MODE is not a constant
		// name; OFF is the default when nothing is stored.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * The service's repeat mode is set through its setter, while the local playlist's field is
	 * assigned directly, then the mode is persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save new state to shared prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void restoreListPosition() {
		// Scroll to the last visible position when a user exits the activity
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Defaults to 0, the top of the list, on the first visit.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Save position of first visible list item
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example when a single row is taller than the
			// screen, so the top is saved instead.
			if (pos == -1)
				pos = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						// The playback state name and current index are stored next to the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
			return false;
		else
			return true;
	}

	/**
	 * Remembers the pending sound request and shows a rationale; OK opens the system
	 * write-settings screen with request code 50, which onActivityResult handles, and any other
	 * outcome clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Targets this app's own entry in the system write-settings screen.
						intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
						startActivityForResult(intent, 50);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;

					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before a track can become a sound; if missing, it shows a
	 * rationale or asks directly and the answer arrives in onRequestPermissionsResult under the
	 * same code, otherwise the sound is set right away.
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// Do we have permission to write files?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request uses the stored permissionRequestCode, which matches
								// requestCode unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(Radio245748.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// File save permission already granted
		switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// tapping outside goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// A null or empty message is ignored; one Toast is reused so a new message changes its
		// text instead of making another.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Create the toast the first time we are called
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				// Change the text and show it
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows a long toast. On success SetRingtoneService
	 * receives the item, audio folder and sound type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		// Do we have external storage?
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	private String getSoundTypeName(int soundType) {
		// Accepts sound types 1, 2 and 4 only and throws IllegalArgumentException for any other
		// value, so callers must map request codes to these types first.
		int resId = 0;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean hasNewHtml(String html) {
		// Null counts as not new, so a live stream without a uri shows info with empty stats
		// instead of fetching.
		return html != null && !html.equals(lastBadHtml);
	}

	private static String getTimeText(int position) {
		// Formats a position reported by the service for the time text.
		return TimeFormatter.format(position);
	}

	/**
	 * Builds "title (album, artist, year)" using only the non-empty parts and appends the uri for
	 * remote items; for example title "Song", no album, artist "Band", year "1999" gives "Song
	 * (Band, 1999)". With no title the uri alone is used, and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String rawNowPlaying = item.title;
			if (rawNowPlaying != null && rawNowPlaying.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean flAlbum = album != null && album.length() > 0;
				boolean flArtist = artist != null && artist.length() > 0;
				boolean flYear = year != null && year.length() > 0;

				String metaText = rawNowPlaying;
				if (flAlbum || flArtist || flYear) {
					metaText += " (";

					if (flAlbum) {
						metaText += album;
						if (flArtist)
							metaText += ", " + artist;
						if (flYear)
							metaText += ", " + year;
					} else if (flArtist) {
						metaText += artist;
						if (flYear)
							metaText += ", " + year;
					} else if (flYear)
						metaText += year;

					metaText += ")";
				}

				text = metaText;

				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Live-stream stats put the current song below the title after two line separators and build
	 * five lines of listener statistics; artist, album and year are always cleared so the dialog
	 * hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats result) {
		String shoutcast;
		// A result identical to ListenerStats.empty() is handled like null, giving the title only
		// and no stream statistics.
		if (result != null && result != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			// With "\n" as separator, title "Radio X" and song "Track", this gives "Radio
			// X\n\nTrack"; an empty song title keeps just the item title.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;

			// Build shoutcast info
			shoutcast = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap through the handler so
	 * it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_DOWNLOADING_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// An empty or null result for a live stream records its uri, so the next info
					// request for that stream skips the network.
					if ((result == null || result == ListenerStats.empty()) && item.type.isLiveStream() && hasNewHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	// endregion

	// region Button and menu click handlers

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateItemContextMenu uses the track index as the item id and the action as the group id.
		final int trackIndex = menuItem.getItemId();
		// Items without an index id are left to the base class.
		if (trackIndex == -1)
			return super.onContextItemSelected(menuItem);

		// Group ids select the action: 6 info, 1 to 3 ringtone, notification and alarm, 4 share,
		// 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
		// stop, 18 restart, 19 delete. onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4.
		switch (menuItem.getGroupId()) {
			// Display track info
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						trackInfoItem = item;
						// Showing the progress dialog is what starts the fetch, inside
						// onPrepareDialog.
						showDialog(DIALOG_DOWNLOADING_INFO);
					}
				}
				return true;

			// Set audio as a ringtone
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access is needed first; without it the system settings screen
					// is shown, and onActivityResult continues with requestSoundPermission using
					// the same code and track.
					if (canWriteSettings())
						requestSoundPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				return true;

			// Set audio as a notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestSoundPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				return true;

			// Set audio as an alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestSoundPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				return true;

			// Share track by sending message
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// buildNowPlayingText wraps its text in listening_to, and the app
							// label is used as the fallback when that result is empty.
							String text = buildNowPlayingText(item);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultIndex));

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				return true;

			// Download track and play it when the download completes
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams can be downloaded.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Separate RequestCodes.next() values keep the play PendingIntent and the
						// playlist-load PendingIntent from being matched to each other or to
						// earlier ones.
						int requestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String displayTitle = item.title;

						// Create intent to start playing audio
						Intent autoPlay = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
						autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
						autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", MEDIA_PLAYER);

						if (currentList != null)
							autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentList.id);

						autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245748_PlaylistManager.getPrefix());

						if (displayTitle != null && !displayTitle.isEmpty())
							autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", displayTitle);

						Intent playlistLoadIntent = Radio245748_PlaylistManager.newLoadIntent(this, "Radio245748_playlist.json");
						autoPlay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						// Because we are not calling startService, we must wrap the intent
						PendingIntent wrappedIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
						if (wrappedIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the same uri and wrapped play intent.
							if (cacheService != null)
								cacheService.downloadFile(item.uri, false, true, wrappedIntent);
							else {
								Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", wrappedIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			// Download track without playing it
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Same fallback as above, with AUTOPLAY false and no play intent.
						if (cacheService != null)
							cacheService.requestDownload(item.uri, false);
						else {
							Intent cacheIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;

			// Cancel download
			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				return true;

			// Play track
			case 14:
			// Both play groups go through playTrack, which also binds the service if needed.
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause playback
			case 16:
				// Pause applies only when the service is playing this playlist and the chosen
				// track is its current one; otherwise the event is still consumed.
				boolean matches = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (!matches)
					return true;

				audioService.playerType = MEDIA_PLAYER;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;

			// Stop playback
			case 17:
				// Same rule as pause: only the current track of the active playlist can be
				// stopped.
				matches = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (!matches)
					return true;

				audioService.playerType = MEDIA_PLAYER;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;

			// Restart track from the beginning
			case 18:
				// For the current track it seeks to 0 and resets the cached size; for any other
				// track only the cached size is reset, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean refresh = false;

					matches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (matches) {
						audioService.playerType = MEDIA_PLAYER;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(trackIndex), 0);

						refresh = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(trackIndex), 0);

						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Delete downloaded audio
			case 19:
				// Deletes the cached file directly or through a DELETE intent when the cache
				// service is not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(item.uri);
						else {
							Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
		}

		// Groups not listed above go to the base class.
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		// Each entry uses the action as group id and the track index as item id, which
		// onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
		if (ringtoneEnabled && hasTelephony())
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when shareInActionBar is set, and the refresh item only when
		// needsRefresh is set; a deferred spinner request is started once the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2 /*MenuItem.SHOW_AS_ACTION_ALWAYS*/);
				if (item != null) {
					item.setShowAsAction(2 /*MenuItem.SHOW_AS_ACTION_ALWAYS*/);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base three-argument overload, passing the inflater and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Shuffle items leave handled false, so after setting the mode the item is also passed to
		// the base class.
		switch (item.getItemId()) {
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Expand playlist
				saveListPosition();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Share current track
				String text = "";
				// Prefers the service's now-playing text unless it equals the no_track string,
				// adds the uri for remote items, then falls back to the playlist's current item
				// and finally the app label.
				if (audioService != null && audioService.hasTrack()) {
					// Add the track title
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlayingText);

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultIndex));

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// Stop needs the service, but the item counts as handled either way.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v){
		if (v != null) {
			int viewId = v.getId();
			// Play installs this playlist on the service and starts its current index, or 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Set the playlist
					audioService.setPlaylist(playlist);
					// Set player type
					audioService.playerType = MEDIA_PLAYER;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", MEDIA_PLAYER);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Prev and next are sent to the service when it plays this playlist; otherwise
				// only the local playlist's index moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();

					// Update list adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Update list adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returned from the system request to allow writing to settings
		if (requestCode == 50) {
			// Code 50 comes from requestWriteSettingsPermission; the grant is re-checked with
			// canWriteSettings instead of using resultCode, and a grant continues the pending
			// request.
			if (canWriteSettings()) {
				// User granted the permission
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					requestSoundPermission(permissionRequestCode, permissionTrackIndex);
			}
			else {
				// User came back but hasn't enabled the permission
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		// All results, including code 50, are also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated with no parent, and kept so onPrepareDialog can fill it and the scroll
				// can be saved.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, so saved state no longer marks the
				// dialog as open.
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

			case DIALOG_DOWNLOADING_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling stops a running fetch and removes the dialog, so the next showDialog
				// builds a new one and starts a new fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_DOWNLOADING_INFO);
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
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tvTitle != null)
						tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Format field: Artist
					View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackArtistHeading != null)
							trackArtistHeading.setVisibility(View.VISIBLE);
						if (trackArtistLine != null)
							trackArtistLine.setVisibility(View.VISIBLE);
						if (tvArtist != null) {
							tvArtist.setText(trackInfoArtist);
							tvArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackArtistHeading != null)
							trackArtistHeading.setVisibility(View.GONE);
						if (trackArtistLine != null)
							trackArtistLine.setVisibility(View.GONE);
						if (tvArtist != null)
							tvArtist.setVisibility(View.GONE);
					}

					// Format field: Album
					View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackAlbumHeading != null)
							trackAlbumHeading.setVisibility(View.VISIBLE);
						if (trackAlbumLine != null)
							trackAlbumLine.setVisibility(View.VISIBLE);
						if (tvAlbum != null) {
							tvAlbum.setText(trackInfoAlbum);
							tvAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackAlbumHeading != null)
							trackAlbumHeading.setVisibility(View.GONE);
						if (trackAlbumLine != null)
							trackAlbumLine.setVisibility(View.GONE);
						if (tvAlbum != null)
							tvAlbum.setVisibility(View.GONE);
					}

					// Format field: Year
					View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackYearHeading != null)
							trackYearHeading.setVisibility(View.VISIBLE);
						if (trackYearLine != null)
							trackYearLine.setVisibility(View.VISIBLE);
						if (tvYear != null) {
							tvYear.setText(trackInfoYear);
							tvYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackYearHeading != null)
							trackYearHeading.setVisibility(View.GONE);
						if (trackYearLine != null)
							trackYearLine.setVisibility(View.GONE);
						if (tvYear != null)
							tvYear.setVisibility(View.GONE);
					}

					// Format field: Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (tvShoutcast != null) {
							tvShoutcast.setText(trackInfoShoutcast);
							tvShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (tvShoutcast != null)
							tvShoutcast.setVisibility(View.GONE);
					}

					// Format field: Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);

					TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (tvDescription != null) {
							tvDescription.setText(trackInfoDescription);
							tvDescription.setVisibility(View.VISIBLE);

							// Restore the previous scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (tvDescription != null)
							tvDescription.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_DOWNLOADING_INFO:
				// Starts the fetch on each showing. Live streams use StreamInfoTask unless the uri
				// equals lastBadHtml. Asset tracks use AssetInfoTask on a file descriptor, and
				// other tracks use RemoteInfoTask.
				final AudioItem trackItem = trackInfoItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A stream whose uri failed before skips the network and shows the dialog
						// with empty stats at once.
						if (hasNewHtml(trackItem.uri)) {
							trackInfoItem = trackItem;
							StreamInfoTask.Listener complete = new StreamInfoTask.Listener() {
								@Override
								public void onStatsLoaded(ListenerStats result) {
									showTrackInfo(trackItem, result);
								}
							};

							StreamInfoTask metadataTask = new StreamInfoTask(complete);
							// Stored so the progress dialog's cancel listener and onDestroy can
							// cancel it.
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, ListenerStats.empty());
						}
					} else {
						trackInfoItem = trackItem;

						// Shared by the asset and remote fetches; a null result shows
						// error_track_not_available instead of the dialog.
						TrackInfoListener complete = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo result) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_DOWNLOADING_INFO);

											if (result != null) {
												trackInfoTitle = result.title;
												trackInfoArtist = result.artist;
												trackInfoAlbum = result.album;
												trackInfoYear = result.year;
												trackInfoShoutcast = "";
												// A missing description in the fetched info falls
												// back to the playlist item's own description.
												trackInfoDescription = result.description != null ? result.description : trackItem.description;
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											} else
												showToast(getString(R.string.error_track_not_available, trackItem.title));
										}
									});
								}
							}
						};

						// Asset tracks are read from the assets folder through a file descriptor,
						// remote ones by uri.
						if (trackItem.isAsset()) {
							// Fetch from local assets folder
							AssetInfoTask assetTask = new AssetInfoTask(complete);
							trackInfoTask = assetTask;

							try {
								String trackUri = trackItem.uri;

								String filePath;

								// Create full path for local source file
								String folder = playlist != null ? playlist.audioFolder : null;
								// A non-empty audio folder is prefixed, so folder "audio" and uri
								// "a.mp3" give "audio/a.mp3".
								if (folder != null && !"".equals(folder))
									filePath = folder + "/" + trackUri;
								else
									filePath = trackUri;

								// openFd throws IOException when the asset cannot be opened, which
								// leads to the catch below.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();

								// Remove in-progress dialog now since there is no reason to continue with failed track
								trackInfoTask = null;
								// The fetch is abandoned and the progress dialog removed at once,
								// with a toast naming the missing uri.
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_DOWNLOADING_INFO);

											String text = getString(R.string.error_audio_track_not_found, trackItem.uri);
											showToast(text);
										}
									});
								}
							}
						} else {
							// Fetch from remote server
							RemoteInfoTask remoteTask = new RemoteInfoTask(complete);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the dialog is removed and
					// an error toast is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_DOWNLOADING_INFO);

								String text = "Unable to get metadata. Error reading AudioFile object";
								showToast(text);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	// endregion

	// region Service connections

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button, starts blinking and resets the time to
					// "0:00".
					case Preparing:
						// Update status message
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Update controls
						updatePlayPauseButtons(true);
						startBlinking();

						// Reset track seek bar position
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the seek bar, shows play, starts blinking and clears a real
					// title while leaving the no_track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing syncs title and time and restarts the one-second progress loop.
					case Playing: {
						// Update status message
						syncPlaybackState();

						// Update controls
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					}

					// Paused shows play and stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						stopBlinking();
						break;

					default:
						break;
				}

				// The list redraws after every state change so the row markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as position 0.
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(getTimeText(position));
				}
				else {
					int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(getTimeText(position));
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text is cleared when the
				// service is stopped and a real title was already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Clear the text if playback has stopped and we have recorded a valid now playing text
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
				;
			else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a null message is ignored.
				String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's answers: adopts loaded or expanded playlists, expands when
	 * nothing was loaded, and stops the spinner after an expand or expand error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateService is computed before the playlist field is replaced, because afterwards
			// the comparison would be against the new list. Repeat and shuffle are read from the
			// old list first, so a reload keeps the user's modes.
			if ("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check to see if audio service is pointing to the old playlist before we replace our reference to it
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Radio245748_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromManager(playlist);

					// updateAdapter may also trigger a pending auto-play now that the playlist
					// exists.
					updateAdapter();

					// The loaded list is written back through the manager after adoption.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						// Set player type
						audioService.playerType = MEDIA_PLAYER;
					}

					// Update status message
					syncPlaybackState();

					// A service paused on this playlist stops the blink, as on connection.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						stopBlinking();
				}
			}
			else if ("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load not performed, so expand the track list
				expandPlaylist();
			}
			else if ("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check to see if audio service is pointing to the old playlist before we replace our reference to it
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Radio245748_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromManager(playlist);

					updateAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						// Set player type
						audioService.playerType = MEDIA_PLAYER;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.beldanix.show.de.piolin.radio.Radio245748.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
				// the spinner.
				String statusName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	// endregion

	// region Cache service

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground and onPostExecute use it without a
		 * null check.
		 */
		Radio245748 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void ...params) {
			boolean needsRefresh = false;

			if (activity.playlist == null || activity.cacheService == null)
				return needsRefresh;

			boolean wifi = NetworkUtils.isWifi();
			boolean network = NetworkUtils.isOnline();

			if (activity.audioService != null) {
				// Audio service is running
				boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());

				// When the service plays another playlist, items are compared with
				// AudioItem.empty() instead of its current item.
				AudioItem servicePlaylistCurrentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();

				// Validate each cached item
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(servicePlaylistCurrentItem);

						if (activity.cacheService.isItemSaved(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								// A pinned entry loses its flag unless Wi-Fi is on and its file
								// exists.
								if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.cacheFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								needsRefresh = true;
							}

							// The state is read from the cacheItem fetched above, after the flag
							// and state updates.
							CacheItem.CacheState previousState = cacheItem.state;

							// Queued items are requested again when the network is up, except live
							// streams and items that cannot be downloaded.
							if (network && previousState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.cacheService.requestDownload(audioItem.uri, false);
							}
							else if ((previousState == CacheItem.CacheState.PLAYING || previousState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrentItem)) {
								// Item is no longer playing on the service
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						// Update state for the item that is current on the service
						if (playlistMatches && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								needsRefresh = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								needsRefresh = true;
							}
						}
					}
				}
			}
			else {
				// Audio service has not been started
				int trackCount = activity.playlist.size();

				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String uri = audioItem.uri;

						if (activity.cacheService.isItemSaved(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && activity.cacheFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								needsRefresh = true;
							}
						}
					}
				}
			}

			return needsRefresh;
		}

		@Override
		protected final void onPostExecute(Boolean needsRefresh) {
			// A cancelled task or a result that needs no redraw leaves the list alone.
			if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	// endregion
}
