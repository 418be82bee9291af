/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives a bound AudioService
 * by sending it start intents for each action. The playlist is either built directly from
 * string-array resources or loaded and expanded by Radio245716_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver turns the
 * service's broadcasts into title, time and button changes. onStart binds the service and
 * registers the three receivers, onStop undoes both, and onServiceConnected reconciles this
 * activity's playlist with the service's before it runs any pending autoplay request. Row context
 * actions cover track info dialogs, cache operations and setting a track as ringtone, notification
 * or alarm sound. The sound actions pass through a write-settings step and a storage permission
 * step, and pendingRequestCode and pendingTrackIndex carry the request across those callbacks.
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
 * Implements the adapter's click and context-menu callbacks and the playlist event listeners,
 * which is why refreshAdapter passes this activity to the AudioListAdapter constructor three
 * times.
 */
public class Radio245716 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; onPrepareDialog
     * for this id starts the fetch, and the result removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO_PENDING = 3;

    // Context menu groups (the first three are also used as permission request codes)
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * Context group that downloads the row's track and gives the cache service a PendingIntent for
     * playing it afterwards.
     */
    private static final int PERFORM_DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_NOW = 14;
    private static final int PLAY_LATER = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int CLEAR_CACHE = 19;

    /**
     * Written to audioService.playerType every time this activity hands the service a playlist,
     * and put in the PLAYER_TYPE extra of the START and PLAY intents built here.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * The running info fetch (a StreamInfoTask, AssetInfoTask or RemoteInfoTask); it is cancelled
     * by the progress dialog's cancel listener and in onDestroy, and cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical offset of the info dialog's scroll view: saved in onSaveInstanceState and applied
     * in a runnable posted from onPrepareDialog. It is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as the GettingTrackInfo parcelable, so
     * onCreate can tell that a fetch was running when the activity was recreated.
     */
    AudioItem pendingItem;
    /**
     * Texts for the sections of the info dialog; onPrepareDialog hides a section's heading, line
     * and text when its value is null or empty, and all six are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Uri of the last live stream that returned no listener stats; isNewHtml compares against it
     * so that stream's stats are not requested again. Declared volatile, so a write becomes
     * visible to other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. When it is restored
     * as true, onCreate loads the playlist with maxAge 0.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Request to play track 0 once both playlist and service are ready; onServiceConnected or
     * refreshAdapter consumes it, and onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    protected LinearLayoutManager layoutManager;
    private CacheUpdateTask cacheTask;
    protected RecyclerView recyclerView;

    /**
     * Index passed to AppLabels.getLabel when the share text falls back to the app label; nothing
     * in this class changes it from -1.
     */
    int shareIndex = -1;

    /**
     * Whether the toolbar keeps its refresh action; expandable playlists set it. Saved under
     * NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * Refresh item from the last menu inflation, or null when the action was removed;
     * startRefreshAnimation attaches the progress view to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner should run but no menu item exists yet; onCreateOptionsMenu starts the
     * spinner once the item exists, and startRefreshAnimation then resets the flag to false.
     */
    private boolean refreshInProgress;

    private static boolean firstLaunch = true;

    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The list shown in the recycler view. PlaylistManager broadcasts can replace it, and
     * onServiceConnected can swap in the service's own instance, so most comparisons go through
     * isSameAs.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    private boolean shareEnabled = false;
    private boolean shareInToolbar = false;


    /**
     * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
     * and sets it to null. That pairing keeps a single registration.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. A disconnect
     * leaves it as it is, so serviceBound, not a null check, tells whether the binding is live.
     */
    private AudioService audioService;

    /**
     * Set in onServiceConnected; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks that bindService has been called, so onStart does not bind a second time; onStop
     * unbinds when this flag or serviceBound is set, then clears both.
     */
    private boolean bindRequested = false;


    /**
     * Found lazily by setCurrentTimeText; the blink runnable and restartBlink do nothing while it
     * is null.
     */
    private TextView currentTimeView;

    /**
     * Visibility the next blink tick applies. It flips after each tick, so the time view
     * alternates between shown and hidden.
     */
    private boolean timeVisible = false;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables posted to it run on the UI thread; the info results use it to get there.
     */
    private final Handler uiHandler = new Handler();


    /**
     * True when the track resources call for a playlist that the manager loads and expands. onStop
     * then saves it, and onRestart reloads or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up lazily in resetProgress and released in onStop. While it is null, position updates
     * change only the time text.
     */
    private SeekBar seekBar;

    private TextView trackTitleView;


    private View trackInfoView;


    /**
     * Lowercases the fixed prefix and appends _event, which gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


	/**
	 * A row tap plays that row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics event name and title
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks trackIndex as current in the activity playlist. Then, if the adapter has an item at
	 * that index and the service is known, it hands the service this playlist and sends the play
	 * action with a TRACK_INDEX extra. Starting the service as well as binding it keeps it running
	 * after onStop unbinds. Without a binding, the intent is also bound and onServiceConnected
	 * refreshes the UI; with one, the UI refreshes at once.
	 */
	private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get track from current playlist
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Clearing the cached view makes updatePlaybackUi fetch the now-playing text again,
            // because it sets the title only while this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
	}

	/**
	 * Share becomes an always-visible toolbar icon only when shareInToolbar is set; otherwise it
	 * is removed. The refresh item stays only for refreshable playlists, and its spinner starts
	 * here if a refresh was waiting for the item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refreshInProgress here means a start was requested before the menu existed, for
			// example a value restored after rotation.
			boolean startRefreshing = refreshInProgress;
			if (startRefreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Sets refresh_progress as the refresh item's action view. With no menu item yet, it only
     * records the request in refreshInProgress, which onCreateOptionsMenu and onSaveInstanceState
     * pick up. Once the view is applied, the flag goes back to false.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Start it once the menu item is available
            pending = true;
        }
        refreshInProgress = pending;
    }
	
	/**
	 * Removes the progress action view and clears any pending start, so a later menu inflation
	 * does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;			
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245716_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with the material
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentResolver.isReachable(this, "material");
		return (reachable);
	}
	
	/**
	 * Last text given to setTrackTitle, kept even without a title view. It is saved as StatusText,
	 * and the Stopped handling compares it with no_track to decide whether to blank the title.
	 */
	private String statusText;


	/**
	 * Inflates the radio controls into the music_controls stub, wires the buttons and recycler
	 * view, and restores the saved dialog and refresh state. It then reads an AutoPlayTrack extra
	 * and fills the playlist: directly from resources, or through a load request to the manager
	 * unless the manager is already busy. Ads, the display rotation and the toolbar colours are
	 * handled last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio245716_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own root id instead of giving it the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on first creation, so each button is looked up once, and onClick in
        // this activity receives its clicks.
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
        // Tells RecyclerView that item changes never resize the view itself, so it can skip full
        // layout passes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the activity is recreated with the info dialog open or a fetch
        // running; it forces a fresh playlist load with maxAge 0.
        boolean fromTrackInfo = false;

        // Restore the track info state
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromTrackInfo = showingTrackInfo;
            // LastBad7Html is the same key that onSaveInstanceState writes; the two must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title text fills the title view before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh-action state come from the bundle; if the manager is idle, the
            // expandable branch below sets needsRefresh again anyway.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play, with -1 meaning none. The request waits
            // for the service connection, or for a refreshAdapter call made while a service is
            // present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // POPULATE PLAYLIST
        // -----------------

        // Is the playlist manager working on this already?
        boolean playlistBusy = Radio245716_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistBusy) {

            // Should we use an updatable (expandable) playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245716_track_types, R.array.Radio245716_track_files);
            if (playlistExpandable) {
                // Use previously saved playlist and update in the background
                needsRefresh = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day, passed to the manager as
                // MAX_AGE_MILLISECS; when the info dialog was involved, it drops to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || fromTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);

            } else {
                // Build a fixed playlist from resource string array
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245716/radio_playlist_9";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio245716_track_files,
                        R.array.Radio245716_track_titles, R.array.Radio245716_track_descriptions,
                        R.array.Radio245716_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }

        } else {
            // After recreation these flags came from the bundle; only a fresh start has to compute
            // them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245716_track_types, R.array.Radio245716_track_files);
                needsRefresh = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load does not.
            boolean busy = Radio245716_PlaylistManager.isExpanding(this);
            if (busy) {
                startRefreshAnimation();
            }
        }


        // While this screen is in front, the hardware volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Save current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme attribute.
        applyToolbarColor(-1);

	}

    /**
     * Resolves primaryColor: -1 means the primary colour of the toolbar theme, and without that
     * theme attribute the previous value stays. secondaryColor is derived from primaryColor with
     * the same theme and falls back to primaryColor. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps each icon's shape and replaces its colour, and the title and time
     * texts take the same colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Retrieve theme toolbar color
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }


        // Apply it to UI controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background for the music controls, taken from the toolbar swatch when that colour is not -1.
     */
    private int toolbarColor;

    /**
     * This flag and the two below gate the sound entries in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected; ringtones also need telephony.
     */
    private boolean alarmEnabled = false;

    private boolean notificationEnabled = false;

    private boolean ringtoneEnabled = false;

    /**
     * Starting value for both colours, kept until applyToolbarColor resolves a theme colour or is
     * given one.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;


    /**
     * Loads the banner into the same content ad container as onCreate when the superclass reports
     * a delayed ad load.
     */
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
	}


	/**
	 * Reconciles the cache states of the playlist items with the files in storage
	 * and with the state of the player.
	 */
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Owning activity whose playlist and services are read from the background thread.
		 */
		Radio245716 radio;
		
		@Override
		protected final void onCancelled() {
			// Nothing to do here
		}
		
		/**
		 * Walks the playlist and handles each item the cache service has saved. A pinned item
		 * loses its flag unless NetworkUtils.isWifi is true and the file exists; a DOWNLOADED item
		 * gets the flag under the same test, otherwise its state falls back to NONE. With a player
		 * present, it also re-requests QUEUED downloads while online, marks PLAYING or STREAMING
		 * rows that are not being played as STOPPED, and writes the live state of the playing row.
		 * It checks for cancellation before each item and returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			
			// Ensure there's a playlist and a cache service connected
			boolean updated = false;

			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				boolean unmetered = NetworkUtils.isWifi();
                boolean connected = NetworkUtils.isOnline();
                if (radio.audioService != null) {
					// Only rows of the list the service actually plays may keep or get a playing
					// state.
					boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so isSameAs()
					// always gets an item and no row counts as playing.
					AudioItem playingItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return updated;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // Keep the "in storage" flag in sync with the file really present
                            boolean foundInCache = radio.audioCacheService.isItemSaved(key);
                            if (foundInCache) {

                                CacheItem ci = radio.audioCacheService.getItem(key);

								// Example: a pinned item with isWifi false has its flag cleared
								// and updated set to true; with isWifi true and the file present,
								// it is left as it is.
								if (ci.pinned) {
									boolean keepFlag = true;
									if (!unmetered || !radio.isFileCached(ci.fileName)) {
										keepFlag = false;
									}

									if (!keepFlag) {
										radio.audioCacheService.setItemFlag(key, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									// Example: a DOWNLOADED item whose file exists while isWifi is
									// true gets the flag; if the file is missing, its state
									// becomes NONE. In both cases updated is true, so the adapter
									// redraws.
									CacheItem.CacheState newState = CacheItem.CacheState.NONE;
									boolean newFlag = false;

									if (unmetered && radio.isFileCached(ci.fileName)) {
										newFlag = true;
									}

									if (newFlag) {
										radio.audioCacheService.setItemFlag(key, true);
									} else {
										radio.audioCacheService.setItemState(key, newState);
									}
									updated = true;
								}

								CacheItem.CacheState st = ci.state;

								// A QUEUED item is requested again only while online, and only if
								// it is downloadable and not a live stream.
								if (connected && (st == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.requestDownload(item.uri, false);
									}
								} else if ((st == CacheItem.CacheState.PLAYING) || (st == CacheItem.CacheState.STREAMING)) {
									// A row left in PLAYING or STREAMING while a different item or
									// list plays is set to STOPPED.
									if (!isPlayingPlaylist || !isPlayingItem) {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Reflect the player state on the item being played
							if (isPlayingPlaylist && isPlayingItem) {
								// A player that is neither playing nor paused, such as a stopped
								// one, leaves the state written above.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the stored-file flags are reconciled; playback states
					// are not touched.
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
                            return updated;
						}

						AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            // Keep the "in storage" flag in sync with the file really present
                            boolean foundInCache = radio.audioCacheService.isItemSaved(key);
                            if (foundInCache) {

                                CacheItem ci = radio.audioCacheService.getItem(key);

								if (ci.pinned) {
									boolean keepFlag = true;
									if (!unmetered || !radio.isFileCached(ci.fileName)) {
										keepFlag = false;
									}

									if (!keepFlag) {
										radio.audioCacheService.setItemFlag(key, false);
										updated = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									CacheItem.CacheState newState = CacheItem.CacheState.NONE;
									boolean newFlag = false;

									if (unmetered && radio.isFileCached(ci.fileName)) {
										newFlag = true;
									}

									if (newFlag) {
										radio.audioCacheService.setItemFlag(key, true);
									} else {
										radio.audioCacheService.setItemState(key, newState);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

		    return updated;
		}
		
		
		/**
		 * Runs on the UI thread; a single notifyDataSetChanged covers every changed row, and a
		 * cancelled task redraws nothing.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && (radio.recyclerView != null)) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			}
		}
	}

	
	/**
	 * Maps the service's local broadcasts onto the controls. Every broadcast is ignored unless the
	 * service plays this activity's playlist, so events for another list never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf rejects anything else, including null, with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

					// Preparing shows the new now-playing text, switches to the pause button,
					// starts the time blinking and zeroes the progress.
					case Preparing:
					    if (audioService != null) {
					        setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
						break;
					
					case Playing:
                        // Sync UI
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        restartBlink();
						break;
					
					// Pause stops the blink timer, and the time view keeps whatever visibility the
					// last tick gave it.
					case Paused:
					    updatePlayPauseButtons(false);
                        stopBlink();
						break;
						
					// Example: if statusText is a station title, it becomes empty; if it is the
					// no_track text, it stays, so the placeholder remains visible.
					case Stopped:
                        resetProgress();
					    updatePlayPauseButtons(false);
                        restartBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
						break;

					default:
                        break;
				}
				
				// Row appearance depends on the playback state, so the whole list is redrawn after
				// each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}					
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
			    // With a seek bar, the position moves it and updates the time text; without one,
			    // only the time text changes.
			    if (seekBar != null) {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
			        if (isBound()) {
                        int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Empty text becomes the no_track placeholder. Non-empty text that arrives while
				// the service is stopped is blanked, unless the title currently shows no_track, in
				// which case the incoming text is shown.
				if (isTextUpdatable()) {
					String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

					setTrackTitle(text);
				}
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast that carries a message replaces the title; one without a
				// message changes nothing.
				String errorMsg = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
					// Show error message
					setTrackTitle(errorMsg);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do here
		}

	}
	
	/**
	 * LOADED and EXPANDED both take the manager's static current playlist, reset repeat to OFF,
	 * keep the current shuffle mode, pass the list to syncWithService and refill the adapter;
	 * LOADED also saves it back. NOT_LOADED falls back to expanding from resources, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only when it has none or the same one
				boolean syncWithPlaylist = true;
				// The check compares the service's list with the playlist as it was before this
				// broadcast, since it runs before the field is replaced below.
				if (audioService == null) {
					syncWithPlaylist = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList != null) && !serviceList.isSameAs(playlist)) {
						syncWithPlaylist = false;
					}
				}

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the incoming list inherits the current
                // shuffle choice, or the service's mode, or SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist readPlaylist = Radio245716_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Carries the service's current index and playback state into the new list
                    // before the adapter shows it.
                    syncWithService(playlist);

                    refreshAdapter();
                    // Starts the manager's SAVE action for the list, with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    if (syncWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // Update UI
                    if (isBound()) {
                        updatePlaybackUi();
                    }

                    // If the service is paused on this list, the blink stops so the time view
                    // stays still.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        stopBlink();
                    }
				}
			} else if ("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist available, so build it again
				expandPlaylist();
			} else if ("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean syncWithPlaylist = true;
				if (audioService == null) {
					syncWithPlaylist = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList != null) && !serviceList.isSameAs(playlist)) {
						syncWithPlaylist = false;
					}
				}

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist readPlaylist = Radio245716_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithService(playlist);

					refreshAdapter();

                    if (syncWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
				}

				// The spinner stops after an expansion even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the spinner, and every other level is ignored; the
				// STATUS extra must name a PlaylistStatus constant, or valueOf throws.
				String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorLevel = PlaylistStatus.valueOf(status);
					switch (errorLevel) {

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
     * Listens for SetRingtoneService results between onStart and onStop; neither action changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }

    }

	

	/**
     * AudioService communication
     *
     * Defines callbacks for service binding, passed to bindService()
     */	
	private ServiceConnection playerConnection = new ServiceConnection() {

        // Order matters here: first the UI is synced from the service, then the playlist is
        // negotiated, and only then is an autoplay request run. That way playTrack sees the list
        // the service will actually use. The binder gives the service through serviceRef, so
        // audioService may come back null; that case is handled below.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (isBound()) {
                // Sync UI
                updatePlaybackUi();
            }

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // This is paused so we must stop blinking time view
                stopBlink();
            }

            if ((playlist == null) || (audioService == null)) {
                // Nothing to do here
                return;
            }

            // Get the same playlist the service has in use, if possible
            Playlist servicePlaylist = audioService.getPlaylist();
            // Example: with a null or empty service list, the service adopts this list with
            // setAutoPlay(false). With the same list, the activity switches to the service's
            // instance, and the adapter follows, so both share one current index. A different
            // non-empty list is left in place, but a pending autoplay below calls playTrack, which
            // hands this list over.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                // The service has no playlist yet, so it gets the one of this activity
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(isRefreshPending());
            } else {
                if (playlist.isSameAs(servicePlaylist)) {
                    // Use the reference the service has in use by now
                    playlist = servicePlaylist;

                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(isRefreshPending());

                    // Keep the adapter items synced with the service playlist
                    AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();
                    if (adp != null) {
                        adp.setPlaylist(servicePlaylist);
                    }
                }
            }

			// An explicit AutoPlayTrack index takes priority over pendingAutoPlay, and both are
			// consumed, so a later reconnection does not play again.
			if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

        }
        
        // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
        // unbindService.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };

	/**
	 * Looks up the time view once and caches it; if the layout has no time view, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}
	
	/**
	 * AudioCacheService communication
     *
     * Defines callbacks for cache service binding, passed to bindService()
	 */	
	private ServiceConnection cacheConnection = new ServiceConnection() {

        // audio_cache.dat is set as the current cache file before Radio245716_cache.dat is loaded
        // and merged.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245716_cache.dat");
        }

        // The listener handle is dropped together with the bound flag; audioCacheService keeps its
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	cacheListener = null;
        }
    };




    // Toggles the time view to make it blink
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    // Skipped while the time view has not been found, so timeVisible flips only on
                    // real toggles.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );




    /**
     * pendingTrackIndex and pendingRequestCode carry a sound request (row and SET_AS_* code)
     * across the settings screen and the permission dialog. -1 means none, and both are reset when
     * the flow finishes or is declined.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Track index requested by the launch intent, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position while it plays. Each run writes the position, then reposts itself
     * with a 1000 ms delay only if the service is still playing, so the polling ends by itself on
     * pause or stop. A position of -1 shows 0:00 in the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Recalcular al siguiente segundo
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The repost goes through currentTimeView, which setCurrentTimeText has just
                    // tried to look up.
                    if (isBound()) {

                        int pos = audioService.getPosition();

                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Recalcular al siguiente segundo
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        }
    };

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons; at any time only one of
     * play and pause is visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean cacheBound;

    /**
     * Reached through cacheConnection. While it is null, the clear, download and download-and-play
     * actions start the cache service with an intent instead.
     */
    private AudioCacheService audioCacheService;

	/**
	 * Binds the audio service with a START intent carrying the stream player type, unless a bind
	 * is already pending. It then registers the three local receivers, each only if it is not
	 * registered yet, and refreshes the controls; onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {
	    super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                // bindService with BIND_AUTO_CREATE creates the service if needed, without
                // starting it as a started service.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if (audioReceiver == null) {
	        // Register AudioService broadcast receiver
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
	        // A broadcast matches only if all of its categories are in the filter, so the DEFAULT
	        // category here still admits broadcasts that carry no category.
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
	        }
        }

		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }
        

        // Syncs the controls at once in case the service object is already known; without one,
        // nothing happens.
        updatePlaybackUi();
	}
	
	@Override
	public void onResume() {
      super.onResume();
	}

	/**
	 * Constant false; it is the value onServiceConnected passes to setAutoPlay.
	 */
	private static boolean isRefreshPending() {
		return false;
	}

	/**
	 * Constant true, so NOW_PLAYING_TEXT_CHANGED updates the title every time.
	 */
	private static boolean isTextUpdatable() {
		return true;
	}
	
	/**
	 * Stores the text in statusText before touching the view, so the value reaches the saved state
	 * even when the layout has no title view.
	 */
	private void setTrackTitle(String text) {
	    statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}

	/**
	 * Refreshes title, time and buttons only when the service plays this activity's playlist. The
	 * title is fetched only while trackTitleView is null, which playTrack forces. A playing
	 * service also gets progressUpdater posted for the next second, and a service without a track
	 * shows 0:00.
	 */
	private void updatePlaybackUi() {

        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {

                boolean active = audioService.hasTrack();
                if (active) {

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Recalcular al siguiente segundo
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());

			}
        }
    }

	/**
	 * Shows pause in place of play only when playing is true and the service plays this playlist.
	 * Example: playing=true for another list still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean useAlternative = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
            if (useAlternative) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
            if (useAlternative) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
	}
	
	/**
	 * Starts the blink only once the time view exists, and makes the view visible immediately.
	 */
	private void restartBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * True when the service's list matches this one by isSameAs, whatever its playback state;
	 * false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
	    boolean playing = false;
	    if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Constant true, so every isBound() check in this class passes.
	 */
	private static boolean isBound() {
        return true;
	}


    private static boolean hasPendingPlayback() {
        return false;
    }
	
	/**
	 * Looks up the seek bar if needed, sets it to zero and shows 0:00; the Stopped state handler
	 * calls it.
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
     * Checks that the cache service knows a local file for the given path and that it exists.
     */
    private boolean isFileCached(String path) {
        // Example: a null or empty path returns false without asking the service.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Gives the service the new playlist, keeping the current track and the playback state
     * when the service is already playing the same list.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object from this activity's list, it must be
                // the same playlist as newPlaylist by isSameAs, or the service is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service index is 3 and item 3 equals the service's current
                    // item, index 3 is kept. Otherwise the current item is searched in
                    // newPlaylist, first as an item and then by uri, giving -1 when absent; an
                    // invalid index leaves newPlaylist's own current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, even when the
                // index step was skipped because both lists were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player and unregisters the receivers from onStart. The view
	 * references are released so the next onStart looks them up again, and the spinner is reset.
	 */
	@Override
	public void onStop() {
      super.onStop();

        if (playlistExpandable) {
            if (!Radio245716_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release services and receivers
        if (serviceBound || bindRequested) {
            // unbindService does not stop a service that was also started, so playback begun
            // through playTrack continues.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
		}

		// Unregister BroadcastReceiver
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

		// Release UI references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

	}

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE action,
     * the same order expandPlaylist uses, and names Radio245716_playlist.json as the target.
     */
    private void savePlaylist() {
        // Store current setup for the playlist
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.SAVE", null,
                this, Radio245716_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245716_playlist.json");

        Radio245716_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	    
	/**
	 * Publishes a builder playlist with the shared id, AUTOMATIC source, the current shuffle mode
	 * and repeat OFF, then asks the manager to expand it from the four resource arrays and save it
	 * afterwards. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {

        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245716_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245716/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Before starting the service we make the playlist available to it
        // at a static reference
        Radio245716_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245716_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245716_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245716_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245716_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245716_playlist.json");

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

        startRefreshAnimation();
    }
	    
	/**
	 * Asks the manager to read Radio245716_playlist.json with maxAge as MAX_AGE_MILLISECS.
	 * PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245716.PlaylistManager.action.LOAD", null,
				this, Radio245716_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245716_playlist.json");
		intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);

	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The saved scroll position
	 * is restored every time. An autoplay request plays when the service is stopped, or when it is
	 * paused on a different list. When it is paused on this same list, the request is dropped.
	 * Either way the request is consumed.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and context-menu listener for the
            // adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245716));
		} else {
			AudioListAdapter adp = (AudioListAdapter) recyclerView.getAdapter();
			if (adp != null) {
                adp.setPlaylist(playlist);
			}
		}
		
		// The row comes from the index that saveScrollPosition stored in onPause or before a
		// refresh.
		restoreScrollPosition();

        // Verificar reproducción automática
        if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2, and so does a
                // service paused on another list; a service that is playing starts nothing, yet
                // the request is still cleared.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);

                } else if (audioService.isPaused() && !playingSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;

			} else if (pendingAutoPlay) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playingSameList) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
			}
		}
	}

    /**
     * Order of sources: this playlist's shuffle mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        // Try getting mode for current instance
        if (playlistMode == null){
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Private preferences file where setPlaybackMode and setRepeatMode store PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences settings = getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity",
                Context.MODE_PRIVATE);
		return settings;
	}
	
	/**
	 * Reads listIndex from this activity's own preferences, 0 if it was never saved, and scrolls
	 * there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, -1),
	 * together with the playlist's playback state name and current index. commit writes
	 * synchronously, so the values are stored before the call returns.
	 */
	private void saveScrollPosition() {
        if (layoutManager != null) {

            // Tomar el primer elemento completamente visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Store it as last user configuration
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
	 * Play hands this playlist to the service and plays the current index, or 0 without a
	 * playlist; pause and stop send their actions. Previous and next go to the service when it
	 * plays this list; otherwise they only move the local current index and redraw, and with no
	 * playlist a toast explains. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
	 * OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
				startService(intent);

				// Analytics event name and title
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode current = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (current) {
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
	 * Share text prefers the service's track title, unless empty or the no-track text, plus the
	 * uri when the item is remote. Next comes the selected playlist item, and last the app
	 * label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle actionbar item clicks
		boolean handled = true;
        switch (item.getItemId()) {
			case R.id.share:
				// Share what is being played or selected
				String text = "";
				// Example: now-playing text "Song" from a remote item at uri U gives listening_to
				// formatted with "Song", followed by a space and U; a local item gives only the
				// formatted part.
				if ((audioService != null) && (audioService.hasTrack())) {
                    String plainText = audioService.getNowPlayingText();
                    if (plainText != null) {
                        if (plainText.length() > 0) {
                            if (!plainText.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, plainText);
                            }
                        }
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += nowPlayingItem.uri;
                        }
                    }
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentPlaylistItem = playlist.getCurrentItem();
                    text = buildTrackTitle(currentPlaylistItem);
                }

                // When nothing was found, the app label at shareIndex fills the listening_to text.
                if (text.length() == 0) {
                    String defaultText = AppLabels.getLabel(this, shareIndex);
                    text = getString(R.string.listening_to, defaultText);
                }


                Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			case R.id.refresh:
				// The scroll position is stored before the expansion, so refreshAdapter returns to
				// the same row when PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				expandPlaylist();

				// Analytics event name and title
				getEventName();
                getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_off:
			    if (playlist != null) {
                    Playlist.RepeatMode m = Playlist.RepeatMode.OFF;
                    setRepeatMode(m, null);
                } else {
			        handled = false;
                }
			    break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode m = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(m, null);
                } else {
                    handled = false;
                }
				break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode m = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(m, null);
                } else {
                    handled = false;
                }
				break;
			case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(m, null);
                handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(m, null);
                handled = false;
				break;
			}

			// This item only shows a toast.
			case R.id.goto_current_track:
				// Sacar toast indicando que no hay reproducción
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);

                }
                break;
			
			default:
				handled = false;
				break;
        }

		if (handled) {
			return handled;
		}
		
        return super.onOptionsItemSelected(item);
	    
	}
	
	/**
	 * Writes the mode to the activity's list and to the service's list, which may be the same
	 * object, then stores PLAYLIST_MODE as the enum name. A null or empty message means no toast,
	 * which is how the menu items call it.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
		if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

		// Store new value to preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode through setRepeatMode and the activity list through its field;
	 * REPEAT_MODE is stored as the enum name, and a null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

		// Store new value to preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}


	// Show a Toast with a message, reusing the same Toast
	private Toast toast = null;

    /**
     * Reusing one Toast means rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Supplies audio_main, the layout in which onCreate finds the stub, recycler and controls.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


    /**
     * The item id carries the row position (see onCreateItemContextMenu), and the group id selects
     * the action. Id -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Showing the pending dialog starts the fetch, because onPrepareDialog for that id
            // reads pendingItem.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        pendingItem = currentItem;
                        showDialog(DIALOG_TRACK_INFO_PENDING);
                    }
                }
                break;
            // PLAY_LATER plays immediately, the same as PLAY_NOW.
            case PLAY_NOW:
            case PLAY_LATER:
                playTrack(position);

                // Analytics event name and title
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this list;
            // any other row is ignored.
            case PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Example: for the playing row the player seeks to 0 and the cached size is reset; for
            // any other row only the cached size is reset, and only while the cache service is
            // bound.
            case REWIND:
                // Reset the position of the player and of the cached item
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
            // CLEAR_CACHE removes the cached audio for the row's uri, either by starting the cache
            // service with DELETE or by calling the bound service directly.
            case CLEAR_CACHE:
                // Delete the cached audio, through the service if it's bound
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            case DOWNLOAD:
                // Request the download from the service, starting it if it's not bound
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.requestDownload(track.uri, false);
                        }
                    }
                }
                break;
            case PERFORM_DOWNLOAD_AND_PLAY:
                // Download the track and play it when the download ends
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {

                        // RequestCodes.next gives each PendingIntent its own request code;
                        // PendingIntent.getService returns an existing intent when the code and an
                        // equivalent intent match, so shared codes could reuse an old one.
                        final int eventId = RequestCodes.next();
                        final Playlist list = playlist;
                        final String trackName = track.title;

                        // The PLAY intent names the row, the player type, the playlist id, the
                        // manager prefix and the title, and it carries a second PendingIntent that
                        // reloads the saved playlist.
                        Intent eventIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                        eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                        if (list != null) {
                            eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", list.id);
                        }

                        eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245716_PlaylistManager.getActionPrefix());

                        if ((trackName != null) && !trackName.isEmpty()) {
                            eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", trackName);
                        }

                        // Intent that reloads the playlist if the static reference is lost
                        Intent loadIntent = Radio245716_PlaylistManager.buildLoadIntent(this, "Radio245716_playlist.json");
                        eventIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, eventId, eventIntent, 0);
                        if (autoplayIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false, true, autoplayIntent);

                            } else {
                                Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            // Analytics event name and title
                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Without a playlist or a row item, a toast explains why nothing is shared.
            case SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            String actionString = buildTrackTitle(track);

                            if (actionString.length() == 0) {
                                actionString = getString(R.string.listening_to, AppLabels.getLabel(this, shareIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, actionString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // With write-settings access, which is always the case before Android M, the storage
            // permission is checked next; without it, the user is first sent to the write-settings
            // screen.
            case SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Verify permission first (M)
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_RINGTONE, position);
                    } else {
                        setTrackStreamOnly(SET_AS_RINGTONE, position);
                    }
                }
                break;
            case SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    // Verify permission first (M)
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_NOTIFICATION, position);
                    } else {
                        setTrackStreamOnly(SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            case SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_AS_ALARM, position);
                    } else {
                        setTrackStreamOnly(SET_AS_ALARM, position);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Before Android M (API 23) there is no runtime check and the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean validSdk = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            validSdk = Settings.System.canWrite(this);
        }
        return validSdk;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener canceler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create().show();
    }

    /**
     * Asks the user to grant the permission to modify the system settings.
     */
    private void setTrackStreamOnly(final int codeForPermission, int trackIndex) {
        // The request is stored first, because the answer comes later through onActivityResult
        // with STORED_RESULT_REQUEST_CODE.
        pendingRequestCode = codeForPermission;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen takes this app's package as a package: uri, so it
                        // opens this app's entry.
                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(intent, STORED_RESULT_REQUEST_CODE);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or dismissing the dialog forgets the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                }
            }
        };

        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };


        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, canceler);
    }

    /**
     * Request code for the write-settings screen; 50 differs from the SET_AS_* codes 1 to 3 used
     * for permission requests.
     */
    private static final int STORED_RESULT_REQUEST_CODE = 50;

    /**
     * With storage write already granted, the sound is set at once and the pending request
     * cleared. Otherwise the permission is requested with the SET_AS_* code as the request code,
     * after a rationale dialog when the system asks for one, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestRingtonePermission(final int codeForPermission, final int index) {
        pendingRequestCode = codeForPermission;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio245716.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                        }
                    }
                };

                DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };


                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, canceler);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        codeForPermission);
            }
        } else {
            switch (codeForPermission) {
                case SET_AS_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending action to receive new requests
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted, the stored request goes
        // on to the storage permission step; otherwise it is dropped. Other request codes go
        // straight to the superclass.
        if (requestCode == STORED_RESULT_REQUEST_CODE) {

            if (canWriteSettings()) {
                // Continue processing
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the SET_AS_* value, so it selects the ringtone type, and the row
        // comes from pendingTrackIndex. The pending state is cleared for every code, including
        // codes passed to the superclass.
        switch (requestCode) {
            case (SET_AS_RINGTONE) : {
                // If request is cancelled, will receive empty arrays
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case (SET_AS_NOTIFICATION) : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case (SET_AS_ALARM) : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * For an expandable playlist, resumes ads and follows the manager's last status: EXPANDED runs
     * the expansion again, SAVED reloads the file with the one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio245716_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist again
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "u1", "u2"
     * gives true, while "u1" and null give false.
     */
    private boolean isNewHtml(String html) {
        boolean valid = false;

        if (html != null) {
            boolean notBad = !html.equals(lastBadHtml);
            if (notBad) {
                valid = true;
            }
        }

        return valid;
    }


    /**
     * Stores the scroll position each time the screen leaves the foreground, so refreshAdapter can
     * restore it.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
        retainingInstance = false;
	}

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask does not call onPostExecute, so a running fetch delivers no result
        // after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called while the activity is recreated for a configuration change; onPause clears the flag
     * it sets.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch colour other than -1 becomes the controls background; the text colour then
        // tints the controls through applyToolbarColor, where -1 again means the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys onCreate reads back. The scroll offset comes from the live view only
		// while the info dialog is open; otherwise TrackInfoScrollY is absent and is restored as
		// 0.
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

	}

    /**
     * Called from the stream stats listener or directly. It clears the fetch state at once and
     * does the dialog work on the UI thread through uiHandler. A live stream that produced no
     * stats is remembered in lastBadHtml, so reopening its info skips the stats request and opens
     * the dialog straight away.
     */
    private void showTrackInfo(final AudioItem result, final ListenerStats stats) {

        trackInfoTask = null;
        pendingItem = null;

        // From UI thread!
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PENDING);
                    applyTrackInfo(result, stats);

                    // Always scroll to top when recreating content
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if ((stats == null || stats == ListenerStats.empty()) && result.type.isLiveStream() && isNewHtml(result.uri)) {
                        lastBadHtml = result.uri;
                    }
                }
            });
        }
    }

    /**
     * With real stats, the online status, current and unique listeners, peak, maximum and bitrate
     * go into the stream statistics section, one per line, and the stream's song title is added
     * after a blank line under the title. Without stats, only title and description are set.
     * Artist, album and year are blanked, so their sections are hidden.
     */
    private void applyTrackInfo(AudioItem result, ListenerStats stats) {
        String shoutcast = "";
        if ((stats != null) && (stats != ListenerStats.empty())) {

            // Compose and show metadata for shoutcast playback
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = result.title;
            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + stats.getSongTitle();

            }

        } else {
            trackInfoTitle = result.title;
        }
        // Disable all fields that are not used
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = result.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = null;
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;

                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);

                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // only the description section restores trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restore the scroll position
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PENDING) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch listener stats unless their uri equals lastBadHtml, in which
                // case the dialog opens with empty stats right away. Other items read file
                // metadata, from the assets or over the network.
                if (item.type.isLiveStream()) {

                    boolean isNewData = isNewHtml(item.uri);
                    if (isNewData) {

                        pendingItem = item;

                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);

                        // Set asynchronous task as current data retrieval task
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }

                } else {

                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null TrackInfo still opens the dialog, with the item's own title
                            // and null artist, album and year, which hides those sections.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PENDING);

                            // Example: an empty metadata title with item title "X" shows "X".
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Retrieve info from remote or asset file
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {

                            // Example: audioFolder "music" and uri "a.mp3" open the asset
                            // music/a.mp3; a null or empty folder opens a.mp3.
                            String localFile = item.uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;

                            // Audio files may be stored in a subfolder of the assets
                            if (audioFolder != null) {
                                if (!"".equals(audioFolder)) {
                                    localFile = audioFolder + "/" + localFile;
                                }
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(localFile)});

                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the dialog still appears, showing
                            // only the item's title and description.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what is known without the file metadata
                                        removeDialog(DIALOG_TRACK_INFO_PENDING);
                                        applyTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        }

                    } else {

                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }

            } else {

                // With no pending item, for example after a cancel, only the progress dialog is
                // removed, in a posted runnable.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Cancelling the progress dialog cancels the fetch and forgets pendingItem. Each time the
        // info dialog is created, a fresh trackInfoView is inflated, which onPrepareDialog and
        // onSaveInstanceState then read.
        switch(id) {
            case DIALOG_TRACK_INFO_PENDING:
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
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PENDING);

                        }
                    }
                });

                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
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

    /**
     * The group id of each entry names the action, and the item id carries the row position, which
     * onContextItemSelected reads back. A position outside the playlist gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Info
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheConnectionHandle cacheListener;

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and telephony is present for the ringtone type only. Each failed
     * check shows its own toast. On success, SetRingtoneService receives the item, the playlist's
     * audio folder and the type. Example: an alarm on a device without telephony goes through,
     * while a ringtone there shows unable_to_set_ringtone_on_wifi.
     */
    private void setAsRingtone(int index, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {

                // Validate index
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }


                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Get a user friendly name for a type of ringtone
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setAsRingtone are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)"; title "T" with only
     * album "B" gives "T (B)". When the item is remote, its uri follows after a space. With no
     * title the uri alone is used. The result always passes through the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Public title including metadata available (if any)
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    // Example: title "T (A)" on a remote item at uri U gives "T (A) U".
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }

            } else {
                // If no title exists use link
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        String actionString = getString(R.string.listening_to, text);

        return actionString;
    }

}
