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

/**
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * item-click and context-menu listener, so list rows route their taps and long-press menus back
 * into playTrack and onContextItemSelected.
 */
public class Radio245738
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener
{
	private static boolean isEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Station ID used for the station name in share text
	int stationId = -1;
	
	// Permission request codes
	private static final int PERMISSION_REQUEST_SET_RINGTONE = Menu.FIRST;
	/**
	 * Together with PERMISSION_REQUEST_SET_RINGTONE, these three consecutive codes starting at
	 * Menu.FIRST do double duty: they are the request codes given to requestPermissions and the
	 * operation selector that setRingtoneWithPermission and onRequestPermissionsResult map to a
	 * RingtoneManager type. Request codes matching none of them go to the superclass.
	 */
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = Menu.FIRST + 1;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = Menu.FIRST + 2;

	/**
	 * Request code for the system write-settings screen; onActivityResult only resumes a pending
	 * ringtone operation when this code comes back.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	// The pending operation if needing permission to write system settings
	private int pendingRingtoneType = -1; // invalid, will be one of valid types
	/**
	 * Set together with pendingRingtoneType and always reset to -1 together with it;
	 * onActivityResult retries only when both differ from -1, so a cancelled dialog or a finished
	 * operation is not replayed.
	 */
	private int pendingTrackIndex = -1; // invalid, will be valid position

	//==========================================================================
	// Private Data

	private PlayerType playerType = PlayerType.STREAM;

	// Dialog IDs
	private static final int REQUEST_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog: REQUEST_SHOW_NOTES is the progress dialog whose onPrepareDialog
	 * starts the metadata fetch, and REQUEST_TRACK_INFO is the dialog that displays the fetched
	 * fields once the progress dialog is removed.
	 */
	private static final int REQUEST_SHOW_NOTES = 3;

	/**
	 * Obtained in onCreate; all three receivers are registered on this local broadcast manager, so
	 * only broadcasts sent through LocalBroadcastManager inside this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver reference is non-null only between onStart and onStop; the null checks in
	 * onStart keep a receiver from being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Cache service
	private AudioCacheService cacheService;
	/**
	 * Set and cleared by cacheConnection; while it is null, download and delete requests fall back
	 * to starting the cache service with an intent, and cancel requests are skipped.
	 */
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionHandle playlistLoader;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStateTask cacheTask;
	
	/**
	 * Reused by showToast: a second message replaces the text of the same toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;

	// Control colors, until a theme or swatch color is applied
	private int primaryColor = -536870913;
	/**
	 * Initial values only; applyThemeColor recomputes both at the end of onCreate and when the
	 * toolbar swatch arrives. With no resolvable toolbar theme and no supplied color, primaryColor
	 * keeps this value.
	 */
	private int secondaryColor = -536870913;

	//==========================================================================
	// Protected Data

	// Connection to the audio service
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect; serviceBinding turns
	 * true when bindService is called and is cleared only in onStop. onStart binds only when both
	 * are false, and onStop unbinds when either is true, so a bind still in progress is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Current UI feedback
	private TextView titleView;
	/**
	 * Views are looked up lazily and cached; onStop drops titleView and seekBar so later code
	 * finds them again through findViewById.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private SeekBar seekBar;
	/**
	 * Background color from the toolbar swatch, applied to the music controls in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;

	// Status string
	private String statusText;

	// Current feature permissions
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
	 * matching handlers in onContextItemSelected, so an entry is not acted on when its flag is
	 * false.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;

	// Flash the current-time text view when paused
	private boolean timeBlink = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	// Display rotation when the activity was created
	private int displayRotation = -1; // -1 = unmeasured

	// Cache the playlist
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate; when true, the first track is played once both the playlist and
	 * the service are ready, and refreshListAdapter or onServiceConnected consumes it.
	 */
	private boolean autoPlayFirst; // start playing first track when playlist is ready
	
	// Configuration
	private boolean configChanging;

	// List adapter and position
	protected RecyclerView trackList;
	/**
	 * Kept so saveListPosition and restoreListPosition can read and set the scroll position.
	 */
	protected LinearLayoutManager layoutManager;

	// Audio playlist
	private Playlist playlist;

	// Refresh menu item
	private MenuItem refreshMenuItem;
	/**
	 * Doubles as a deferred request: startRefreshAnimation leaves it true only when the refresh
	 * menu item does not exist yet, and onCreateOptionsMenu then starts the spinner; it is also
	 * saved across recreation.
	 */
	private boolean refreshAnimating;

	// Whether the refresh action is shown
	private boolean refreshNeeded;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio245738_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getAnalyticsEventName()
	{
		// Yields "radio_event": "Radio" lower-cased plus the "_event" suffix.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the options menu and then prunes it: share is kept, and pinned as an always-visible
	 * action with its icon, only when shareAsAction is set; refresh is kept only when
	 * refreshNeeded, and its item is remembered so the refresh spinner can be attached to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater and menu for its own additions, and its
		// result is returned.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for the items it handles; anything else, including the two shuffle items, which
	 * leave handled false, is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		String msg;

		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.repeat_mode_off:
			// The repeat items need an in-memory playlist; without one they do nothing here and
			// fall through to the superclass.
			if (playlist != null)
			{
				msg = null;
				setRepeatMode(Playlist.RepeatMode.OFF, msg);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				msg = null;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				msg = null;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
				handled = true;
			}
			break;
			
		// The list position is saved first because the expanded list arrives later through
		// PLAYLIST_EXPANDED, and refreshListAdapter then restores that saved position.
		case R.id.refresh:
			saveListPosition();
			reloadPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Share text prefers the service's now-playing title plus the stream uri, e.g. title T and
		// remote uri U give the listening_to text for T followed by a space and U; without a
		// service track, describeTrack of the playlist's current item is used, and an empty result
		// falls back to the station label.
		case R.id.share:
			// Build text to share
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String audioTitle = audioService.getNowPlayingText();
				// A title equal to the no_track string is treated as no title, so the placeholder
				// is not shared as a track name.
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, audioTitle);

				// Only remote items have their uri appended; other tracks are shared by title
				// alone.
				AudioItem currentItem = audioService.getCurrentItem();

				// See if it's valid for sharing
				if (currentItem != null && currentItem.isRemote())
				{
					String urlString = currentItem.uri;
					if (shareText.length() > 0)
						shareText += " ";
					shareText += urlString;
				}
			}
			else
			// No current track in the service, just generate the title
			if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = describeTrack(playlist.getCurrentItem());

			// Last resort when nothing produced text: the station's label from AppLabels for
			// stationId.
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));

			// Plain-text ACTION_SEND, so any app that accepts text can receive the share.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

			handled = true;
			break;

		// Stop goes through startService with the service's own stop action rather than a direct
		// call, the same route the stop button uses.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

			handled = true;
			break;

		// Always answers with a toast; this screen does not scroll to the playing track.
		case R.id.goto_current_track:
			msg = getString(R.string.no_current_track);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Overridden with an empty body, so the superclass's leave-hint handling is not run for this
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the controls are inflated and found first, saved state is restored, then
		// the playlist is built or loaded, since refreshListAdapter needs trackList and the load
		// decisions read the restored flags.
		super.onCreate(savedInstanceState);
		boolean showingTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio245738_activity_title);

		// Set content
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared in the inflated layout instead of giving the inflated
			// root a new one; if inflation returns nothing, the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Buttons are looked up only after the stub is inflated, so ids inside the inflated
		// controls can be found.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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

		// Set the track list layout
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is used without a null check here and in later methods, so the layout must
		// contain the recycler id.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Restore UI state
		if (savedInstanceState != null)
		{
			// The field and the local differ: the field records whether the info dialog was
			// showing, while the local also becomes true when a track-info fetch was in flight (a
			// saved GettingTrackInfo item); either one makes the playlist load below use a zero
			// max age.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last status line is put back into the title view immediately, before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the intent
		Intent i = getIntent();
		if (i != null)
		{
			// A track index passed by the launching intent, played once the list and service are
			// ready; -1 means none.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Three start-up paths: when no manager load is running, an expandable playlist is loaded
		// from its save file and a fixed one is built right away from the resource arrays; when a
		// load is already running, only the flags are recomputed and the refresh spinner is shown
		// if the manager is expanding.
		if (!Radio245738_PlaylistManager.isLoading(this))
		{
			// No playlist in memory
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio245738_track_types, R.array.Radio245738_track_files);

			if (playlistExpandable)
			{
				// Load from the save file, fresh if no track info is pending
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when the
				// track-info dialog was showing or its fetch was pending.
				long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist now
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The same id string is used by reloadPlaylist, so a list built here and one
				// expanded later carry one id.
				pe.id = "Radio245738/radio_playlist_29";
				Playlist.PlaylistExpander tracks = pe.withResources(this, R.array.Radio245738_track_files, R.array.Radio245738_track_titles, R.array.Radio245738_track_descriptions, R.array.Radio245738_track_types);
				// Built with repeat OFF and the persisted or inherited shuffle order from
				// resolvePlaybackOrder.
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = resolvePlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshListAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these; after recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio245738_track_types, R.array.Radio245738_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Check if playlist is expanding
			if (Radio245738_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume controls adjust music stream (media volume)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ads
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads a banner into the content ad container; onDelayedAdLoad repeats this for the same
		// container.
		AdManager.loadBanner(this, layout);

		// Get the device's display and save the rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation at creation time; stays -1 if no display is returned.
		if (display != null)
			displayRotation = display.getRotation();

		// Default colors until a swatch color is known
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background color of -1 means no swatch, so the controls keep their background; the text
	 * color is still passed on, and -1 there makes applyThemeColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		applyThemeColor(textColor);
	}
	
	
	// ===================================================================
	// Notify context menu allowed features

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackNumber)
	{
		// Menu item ids carry the track position and group ids choose the action (6 track info, 1
		// ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
		// both; an invalid position leaves the menu without items.
		if (playlist == null || !playlist.isValidIndex(trackNumber))
			return;

		// Show track info heading if item is not null
		AudioItem trackItem = playlist.getItem(trackNumber);
		// Track info is offered only when the item exists; otherwise a generic header is shown.
		if (trackItem != null)
		{
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs telephony, since hasPhoneService is false on devices
		// reporting PHONE_TYPE_NONE.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
	}

	// ===================================================================
	// Set ringtone

	private void setRingtoneWithPermission(int ringtoneType, int trackNumber)
	{
		// Remembers the request first, because the rationale dialog and the permission result come
		// back later and read these fields. Without storage permission it either explains and then
		// asks, or asks directly, using the request code as the later operation selector; with it,
		// the code is mapped to a RingtoneManager type and started at once, e.g.
		// PERMISSION_REQUEST_SET_ALARM_SOUND becomes TYPE_ALARM.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackNumber;

		// Check for permission
		int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED)
		{
			// See if it's needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show explanation to user
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from the field at click time, which still
							// holds the type saved above unless another request replaced it.
							ActivityCompat.requestPermissions(Radio245738.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
							break;
						// Any other button value clears the pending request, like cancel.
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				// Dismissing the dialog without a button also clears the request, so nothing is
				// resumed later.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(msg, listener, cancelListener);
			}
			else
			{
				// No explanation needed, make request
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (ringtoneType)
			{
			case PERMISSION_REQUEST_SET_RINGTONE:
				startSetRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				startSetRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				startSetRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Finished with these parameters
			pendingRingtoneType = -1;
			// Cleared once started, so a later write-settings result cannot repeat the operation.
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the request code back to a ringtone type and starts it only if the first result is a
	 * grant; an empty grantResults array, which the platform returns when the request is
	 * interrupted, counts as a denial. The pending fields are cleared in every case, including
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case PERMISSION_REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Finished with these parameters
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the write-settings screen: the result code is ignored and canWrite is checked
	 * again. If allowed, the saved request re-enters setRingtoneWithPermission, which still has to
	 * pass the storage permission step.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		if (request == ACTIVITY_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Write settings is allowed, write the ringtone
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				// Write settings permission was not allowed
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	// ===================================================================
	// Permission utility methods

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener handles dismissal without a button.
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Saves the request, then asks the user to open the system screen that grants settings-write
	 * access to this package; the answer returns through onActivityResult under
	 * ACTIVITY_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackNumber)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackNumber;

		// Need ACTION_MANAGE_WRITE_SETTINGS
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent ri = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: scheme with this app's package name opens the settings page for
					// this app rather than a list of apps.
					ri.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
					startActivityForResult(ri, ACTIVITY_REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(msg, listener, cancelListener);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and throws
	 * IllegalArgumentException for anything else, so callers must pass those constants, not the
	 * PERMISSION_REQUEST codes.
	 */
	private String ringtoneTypeLabel(int type)
	{
		int labelId = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	// ===============================================================================================
	// Start setting a ringtone

	private void startSetRingtone(int trackNumber, int ringtoneType)
	{
		// Checks run in order, each failure showing a long toast and returning: external storage
		// mounted, playlist present, valid index with an item, item not a live stream, and
		// telephony present when the type is TYPE_RINGTONE. Only then is SetRingtoneService
		// started with the item, the playlist's audio folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackNumber))
					item = playlist.getItem(trackNumber);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the phone
					// ringtone is refused.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					this.startService(intent);
				}
				else
				{
					Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					errorToast.show();
					return;
				}
			}
			else
			{
				Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				errorToast.show();
				return;
			}
		}
		else // external storage is not available
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
	}

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise
     * TrackInfoScrollY is not written and onCreate restores the default 0. Every key written here
     * must match the one onCreate reads.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadPage);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollview = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollview != null)
			{
				trackInfoScrollY = trackInfoScrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Stores whether a spinner is still owed to the refresh item, so onCreateOptionsMenu can
		// start it after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * configChanging is set here, when the activity is retained across a configuration change, and
	 * reset in onPause.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Binds the audio service and registers the receivers each time the screen becomes visible;
     * onStop undoes both, so broadcasts are only handled while visible.
     */
    @Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Service binding
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent;
			// The bind intent carries the START action and player type 3, the same literal written
			// to the service wherever this screen hands it a playlist.
			intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			// Register the audio state receiver
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			// Register the ringtone receiver
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			// Register the playlist manager receiver
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Returns at once until the service is connected; on a restart, where audioService still
		// holds the earlier reference, it refreshes the controls immediately.
		updateNowPlayingUi();
	}


    @Override
	public void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving; then the cache
		// task, the service binding and the three receivers are released.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio245738_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear the references to the views that are tied to the service
		titleView = null;
		// Dropped so later code finds these views again through findViewById.
		seekBar = null;

		// Also clears refreshAnimating, so the spinner is not re-requested after the stop.
		stopRefreshAnimation();
	}

    @Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, so it survives both recreation and leaving
		// the screen.
		saveListPosition();
		configChanging = false;
	}

    /**
     * Only expandable playlists are refreshed on restart, by the manager's status: EXPANDED
     * triggers a fresh expansion, SAVED reloads the save file with a one-day max age, and any
     * other status leaves the list as is.
     */
    @Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			// Check the playlist
			PlaylistStatus status = Radio245738_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				reloadPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist into memory (1 day max age)
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}
	
	
	// Clean up before the activity is destroyed
    @Override
	public void onDestroy()
	{
		// Cancel the track info task, if active
		if (trackInfoTask != null)
		{
			// Cancels an outstanding track-info fetch and forgets its item before the activity
			// goes away; audioService is dropped too.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	// ===========================================================================================================
	// Implement OnClickListener

	@Override
	public void onClick(View v)
	{
		// Dispatches by view id; a null view is ignored.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Play hands the current playlist to the service and starts it at the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					// Analytics event details
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, so the selection
				// changes without starting playback. isCurrentPlaylistPlaying returns false for a
				// null audioService, so the service calls here have a service.
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						errorToast.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						errorToast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE starting from the
				// resolved order, and the toast names the new state.
				Playlist.ShuffleMode order = resolvePlaybackOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String msg = getString(R.string.audio_shuffle_is_on);
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else
				{
					String msg = getString(R.string.audio_shuffle_is_off);
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
				// missing playlist or mode counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Finds the time view on first use; does nothing if the layout has none.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	// Show the pause button while this playlist is playing, the play button otherwise
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playback is running and the service holds this
		// playlist, so playing another screen's list leaves the play button here; exactly one of
		// the two buttons is visible when both exist.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// ===========================================================================================================
	// Helper functions to perform common operations

	private void setTrackTitle(String text)
	{
		// statusText is kept even when there is no title view, so onSaveInstanceState can save it
		// and onCreate can put it back.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * -1 means no supplied color: primaryColor then comes from the toolbar theme attribute, and
	 * keeps its previous value when that attribute does not resolve. secondaryColor starts equal
	 * to primaryColor and is derived from the same theme when it resolves. Only primaryColor is
	 * applied below, as an SRC_IN tint on the play, pause and stop icons and as the title and time
	 * text color.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			// No color supplied, use the toolbar theme's color
			int appearanceResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (appearanceResId != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, appearanceResId));
		}
		else
		{
			// Use the supplied color
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		// Derive the secondary color from the toolbar theme, using the primary color as the baseline
		int appearanceResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (appearanceResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, appearanceResId), primaryColor);

		// Main controls
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * If the refresh item exists, its action view becomes the progress layout and refreshAnimating
	 * is false; if not, refreshAnimating becomes true so onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshAnimation()
	{
		// Animate the menu item if it's available, otherwise start it once the menu is ready
		boolean startAnimation = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startAnimation = false;
		}
		refreshAnimating = startAnimation;
	}

	/**
	 * Removing the action view restores the normal refresh icon.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshAnimating = false;
	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file holding shuffle and repeat choices, separate from the
		// per-activity getPreferences file used for the list position.
		return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence: the saved PLAYLIST_MODE name, then the in-memory playlist's mode, then the
	 * service's mode, then SEQUENTIAL. A stored name is turned back with valueOf, which throws
	 * IllegalArgumentException if it names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode resolvePlaybackOrder()
	{
		// Configured playback order; the fallbacks below apply only when none is configured
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the order to both the screen's list and the service's list, which may be different
	 * objects, then persists its name for resolvePlaybackOrder. Menu items pass a null message and
	 * change the order silently; the shuffle indicator passes one and gets a toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist listToUse = null;
		if (audioService != null)
			listToUse = audioService.getPlaylist();

		if (listToUse != null)
			listToUse.shuffleMode = shuffleMode;

		// Store the shuffle state in preferences, to be used in case of restoration
  		SharedPreferences prefs = getAppPreferences();
  		if (prefs != null)
  		{
  			SharedPreferences.Editor editor = prefs.edit();
  			if (editor != null)
  			{
  				editor.putString("PLAYLIST_MODE", shuffleMode.name());
  				editor.commit();
  			}
  		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern as setPlaybackOrder, for repeat: service first, then the local list, then
	 * REPEAT_MODE in preferences. PlaylistManagerReceiver sets repeat back to OFF on each loaded
	 * or expanded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// =================================================
	// Auto play

	// Track to play once the playlist and service are ready (-1 = none)
	private int autoPlayTrack = -1;

	// ===================================================================
	// Context Menu

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track position set in onCreateItemContextMenu. -1 means no track and falls
		// through to super.
		int track = item.getItemId();
		// The group id selects the action. A handled group returns true even when its feature flag
		// or a null check made it do nothing; unknown groups go to the superclass.
		if (track != -1)
		{
			// Local flag, separate from the refreshNeeded field; only group 18 sets it, to redraw
			// the list after a cached size is reset.
			boolean refreshNeeded = false;
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case 1: // ringtone
				if (ringtoneAllowed)
				{
					// With settings-write access the ringtone flow starts now; without it, the
					// request is parked and resumed from onActivityResult after the system screen
					// returns. Groups 2 and 3 follow the same pattern.
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, track);
				}
				break;

			case 2: // notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, track);
				}
				break;

			case 3: // alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, track);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, track);
				}
				break;

			case 4: // share
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null)
						{
							// describeTrack gives the listening_to text; the station label is only
							// used if that result is empty.
							String shareText = describeTrack(selectedItem);
							// If the text is empty, at least send the station name
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6: // track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null)
					{
						// trackInfoItem must be set before showDialog, because onPrepareDialog for
						// REQUEST_SHOW_NOTES reads it to choose and start the fetch.
						trackInfoItem = selectedItem;
						showDialog(REQUEST_SHOW_NOTES);
					}
				}
				break;

			// Only downloadable, non-live items are queued.
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);

					// Make sure there is an audio item, and it is cacheable (not a live stream)
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Submit download request
						int resultId = RequestCodes.next();
						{
							// Builds a PLAY intent for the audio service, fired when the download
							// completes: it names the track index, player type, playlist id, the
							// manager's action prefix and the title, plus a PendingIntent that can
							// reload the saved playlist file if the service no longer holds the
							// list.
							Playlist listToSave = playlist;
							String name = selectedItem.title;
							Intent resultIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
							resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", track);
							resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
							if (listToSave != null)
								resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", listToSave.id);
							resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245738_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty())
								resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", name);

							// Lets the service reload the playlist if it is no longer in memory
							Intent playlistIntent = Radio245738_PlaylistManager.createLoadIntent(this, "Radio245738_playlist.json");
							// Each PendingIntent gets its own code from RequestCodes.next(); with
							// flags 0, PendingIntents that differ only in extras and share a
							// request code would match and reuse the earlier one.
							PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
							resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

							// Now wrap the full result intent in a pending intent for the download service to use when track is complete
							PendingIntent resultPendingIntent = PendingIntent.getService(this, resultId, resultIntent, 0);
							if (resultPendingIntent != null)
							{
								// When bound, the cache service is called directly; otherwise it
								// is started with a DOWNLOAD intent carrying the same uri, the
								// autoplay flag and the result PendingIntent.
								if (cacheService != null)
								{
									// Service is bound
									cacheService.downloadFile(selectedItem.uri, false, true, resultPendingIntent);
								}
								else
								{
									// Service is not bound
									// Start the service, and pass in new info
									Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", resultPendingIntent);
									startService(downloadIntent);
								}

								// Analytics event details
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12: // download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);

					// Make sure there is an audio item, and it is cacheable (not a live stream)
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Download only: the same bound and unbound routes as group 11, but with
						// autoplay off and no result intent.
						if (cacheService != null)
						{
							// Service is bound
							cacheService.requestDownload(selectedItem.uri, false);
						}
						else
						{
							// Service is not bound
							// Start the service, and pass in new info
							Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null)
				{
					// Cancel works only while the cache service is bound; there is no intent
					// route.
					if (cacheService != null)
					{
						// Service is bound
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14: // play when cached
			case 15: // play now
				// Groups 14 and 15 both play the track.
				playTrack(track);

				// Analytics event details
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; autoplay is turned off first.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent resultIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(resultIntent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent resultIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(resultIntent);
					}
				}
				break;

			case 18: // delete download
				if (audioService != null && playlist != null)
				{
					// For the current track the player is also rewound to 0 and the cached size
					// set to 0; for other tracks only the size is reset, and only when the cache
					// service is bound. The list is redrawn only if one of these branches ran.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(track), 0);
						refreshNeeded = true;
					}
					else
					{
						if (cacheService != null)
						{
							// Service is bound
							cacheService.setItemSize(playlist.getUri(track), 0);
							refreshNeeded = true;
						}
					}
					if (refreshNeeded)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19: // delete
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null)
					{
						// Bound: delete directly; unbound: start the cache service with a DELETE
						// intent for the item's uri.
						if (cacheService != null)
						{
							// Service is bound
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							// Service is not bound
							// Start the service, and pass in new info
							Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	// =================================================
	// Implement OnItemClickListener

	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
		// is played.
		if (position < 0)
			return;

		// Clicking on the item starts the track at that position
		playTrack(position);

		// Analytics event details
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// ===============================================================================================
	// Dialog boxes

	// track info
	private View trackInfoView;
	/**
	 * Values shown by the REQUEST_TRACK_INFO dialog; they are saved in onSaveInstanceState and
	 * restored in onCreate, so a reopened dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; set when a fetch is requested and cleared when it
	 * finishes, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose statistics came back empty; isNewErrorPage uses it to skip
	 * asking that stream again.
	 */
	volatile String lastBadPage;

	// Show Track Info dialog
	boolean showingTrackInfo;

	/**
	 * Creates the managed dialogs once per id; the inflated track-info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. Closing it
	 * by OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case REQUEST_TRACK_INFO:
			// create view and prepare a message for it
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface di, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface di)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;
			
		case REQUEST_SHOW_NOTES:
			// An indeterminate progress dialog; cancelling it while a task runs stops the fetch
			// and removes the dialog, so the next showDialog creates a fresh one.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			final ProgressDialog progressDialog = progress;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface di)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(REQUEST_SHOW_NOTES);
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

    /**
     * Runs on every showDialog. For REQUEST_TRACK_INFO it fills the view from the trackInfo
     * fields; for REQUEST_SHOW_NOTES it starts the metadata fetch that later replaces this
     * progress dialog with the info dialog.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == REQUEST_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title shows the no-title placeholder.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(R.string.track_has_no_title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, listener statistics, description)
				// shows its heading, divider and text only when its value is non-empty and hides
				// all three otherwise, so no section appears with a blank value.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after the ScrollView has laid out the new
						// text.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == REQUEST_SHOW_NOTES)
		{
			final AudioItem item = trackInfoItem;
			// Three fetch routes: live streams ask for listener statistics, assets read tags from
			// the bundled file, and everything else fetches tags remotely. With no item, the
			// progress dialog is removed through a posted runnable.
			if (item != null)
			{
				// Live streams get the stream's listener statistics
				if (item.type.isLiveStream())
				{
					// Don't ask again for a page already known to be bad
					if (isNewErrorPage(item.uri))
					{
						trackInfoItem = item;

						StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
						{
							@Override
							public void onStatsLoaded(ListenerStats stats)
							{
								showTrackInfo(item, stats);
							}
						};

						StreamInfoTask infoTask = new StreamInfoTask(callback);
						trackInfoTask = infoTask;
						// The stream's uri is handed to the task, whose statistics callback goes
						// through showTrackInfo.
						infoTask.execute(item.uri);
					}
					else
					{
						// Don't show listener text for a known bad stream, just the title
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null info leaves artist, album and year null, so their sections
							// are hidden.
							final String artist = info != null ? info.artist : null;
							final String album = info != null ? info.album : null;
							final String year = info != null ? info.year : null;
							trackInfoTask = null;
							trackInfoItem = null;
							// The progress dialog is removed before the info dialog is shown; for
							// these tracks the listener text and description are set empty.
							removeDialog(REQUEST_SHOW_NOTES);

							// Show the track info dialog
							trackInfoTitle = item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							 
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(REQUEST_TRACK_INFO);
						}
					};
					
					if (item.isAsset())
					{
						// Read metadata from the bundled asset
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							// The asset path is the item's uri prefixed by the playlist's audio
							// folder: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
							// empty folder leaves "a.mp3".
							String path = item.uri;
							
							// Prepend the playlist's asset folder, if any
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							
							AssetFileDescriptor fileFd = getAssets().openFd(path);
							assetTask.execute(fileFd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog falls back to title and description through showTrackInfo
							// with empty stats.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
								    @Override
								    public void run()
								    {
								        showTrackInfo(item, ListenerStats.empty());
								    }
								});
							}
						}
					}
					else
					{
						// Download metadata remotely
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
					    @Override
					    public void run()
					    {
					        removeDialog(REQUEST_SHOW_NOTES);
					    }
					});
				}
			}
		}
	}

	/**
	 * False for a null uri as well as for the last bad page, so a live stream with a null uri goes
	 * straight to the title-only dialog.
	 */
	private boolean isNewErrorPage(String url)
	{
		return url != null && !url.equals(lastBadPage);
	}

	/**
	 * Clears the fetch state right away, then on the handler's thread swaps the progress dialog
	 * for the info dialog. Statistics count as present when non-null and not the
	 * ListenerStats.empty() instance, compared by reference.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
		    handler.post(new Runnable()
		    {
		        @Override
		        public void run()
		        {
					// Remove the progress dialog
					removeDialog(REQUEST_SHOW_NOTES);

					if (stats != null && stats != ListenerStats.empty())
					{
						String sep = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the item title, two line
						// separators, then the song title; with an empty song title it is just the
						// item title. The separator comes from the line.separator system property.
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;
						// Five lines, in order: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
						+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep
						+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep
						+ getString(R.string.metadata_max_listeners, stats.maxListeners) + sep
						+ getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						// Show the title and station description only
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The item's description is shown in every case, so a station without
					// statistics still gets its description.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(REQUEST_TRACK_INFO);

					// An empty result for a live stream records its uri, so the next request for
					// it skips the fetch and shows the title-only dialog.
					if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream())
						lastBadPage = item.uri;
				}
		    });
		}
	}
	
	/**
	 * Builds the share text. A non-empty title gets an optional parenthesised part from album,
	 * artist and year, joined by ", " in that order: title "Song", artist "Band", year "1999" and
	 * no album give "Song (Band, 1999)". Remote items then get a space and their uri. With no
	 * title the uri alone is used, and a null item gives an empty string. The result always goes
	 * through the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Build the optional (album, artist, year) string
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}
						
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else
					if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else
					if (hasYear)
						title += year;
						
					title += ")";
				}

				// Add the URL as well, if it can be shared
				if (item.isRemote())
					listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					listeningTo = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					listeningTo = item.uri;
			}
		}
		
		// Build final "Listening to " string
		return getString(R.string.listening_to, listeningTo);
	}

	// ===============================================================================================
	// Service connection

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance comes from the binder's serviceRef. Order below: the UI is
			// refreshed first, a paused service on this playlist restarts the time blinker, then
			// the lists are reconciled before any pending autoplay runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update UI while playing
			updateNowPlayingUi();

			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				// If the service already holds a non-empty list that isSameAs this one, the screen
				// adopts the service's instance, so cursor and state match what is playing, and
				// passes it to the adapter. If the service holds no list or an empty one, this
				// playlist is handed over; a different non-empty list is left alone.
				Playlist loadedList = audioService.getPlaylist();
				if (loadedList != null && loadedList.size() != 0)
				{
					boolean samePlaylist = playlist.isSameAs(loadedList);
					if (samePlaylist)
					{
						// Use the service's list
						playlist = loadedList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Also update the track adapter
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							Playlist pl = loadedList;
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A pending autoPlayTrack wins over autoPlayFirst, and whichever runs is consumed
				// so it plays once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
					return;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its reference and serviceBinding
			// stays as it was until onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The shared cache file is made current first, then this screen's own cache file is
			// loaded and merged.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Load the shared cache file and merge in this activity's cache file
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio245738_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// ===============================================================================================
	// Track playback start

	private void playTrack(int position)
	{
		// The local cursor moves first, even when the row then turns out to have no item and the
		// method returns. With a service, the whole playlist is handed over and a PLAY intent
		// names the position; titleView is cleared so updateNowPlayingUi takes the title from the
		// service again. If the service is not bound, the same intent is used to bind, and the UI
		// updates in onServiceConnected.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent resultIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			resultIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
			startService(resultIntent);

			titleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(resultIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	private void updateNowPlayingUi()
	{
		// Does nothing unless the service is connected and holds this playlist.
		if (audioService == null)
			return;

		if (!isCurrentPlaylistPlaying())
			return;

		// Update the status and time when binding, because the service may already be playing
		if (audioService.hasTrack())
		{
			// The service title is applied only when titleView is null, which is the case after
			// onStop or playTrack cleared it.
			if (titleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			// A position of -1 means nothing is loaded and is shown as 0:00.
			int currentPos = audioService.getPosition();
			if (currentPos != -1)
				setTimeText(TimeFormatter.format(currentPos));
			else
				setTimeText("0:00");

			// While playing, progressRunnable is scheduled one second out and then reschedules
			// itself each second for as long as the service reports playing.
			if (audioService.isPlaying() && timeView != null)
				timeView.postDelayed(progressRunnable, 1000);
		}
		else
			setTimeText("0:00");

		boolean isPlaying = audioService != null && audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a playlist that isSameAs this one, whatever the playback
		// state, so paused and stopped also count.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// ===============================================================================================
	// Audio service receiver

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, which also drops them
			// while no service is connected.
			if (!isCurrentPlaylistPlaying()) // check if service listener belongs to this playlist
				return;

			if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) // state changed action
			{
				String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
				intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum constant name in the STATE extra and is turned back
				// with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Paused: the play button returns and the time text starts blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				// Playing and Preparing stop the blinker and force the time view visible, since
				// the blinker may have left it invisible.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null && timeView != null)
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;

				// Preparing also resets progress and time to zero for the new track.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && timeView != null)
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				// Stopped resets the seek bar and time, shows play, and blanks the title unless it
				// is the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeView != null)
					{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				default:
					break;
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) // position changed action
			{
				// Without a seek bar, just update the position text
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else
			if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // track title changed action
			{
				// An empty title becomes the no_track text; a non-empty one that arrives after
				// playback stopped is blanked when the current status is anything but the no_track
				// text, so a late title after Stop clears the line instead of showing it.
				String title = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					// Clear a stale title once playback has stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
				}
				setTrackTitle(title);
			}
			else
			if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title line; a missing message is ignored.
				String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// ===============================================================================================
	// Position updates

	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time view between visible and invisible: with timeBlink false it
			// hides the text and sets timeBlink true, so the next run shows it again.
			if (timeView != null)
			{
				timeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
				timeBlink = !timeBlink;
			}
		}
	});

	/**
	 * Polls the service position each second while it plays. With a seek bar both the bar and the
	 * time text follow, and a position of -1 sets the bar to -1 and shows 0:00. The chain ends on
	 * the first run that finds the service not playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// posn may be -1 if track not loaded
					int posn = audioService.getPosition();
					if (posn != -1)
					{
						seekBar.setProgress(posn);
						setTimeText(TimeFormatter.format(posn));
					}
					else
					{
						seekBar.setProgress(posn);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					// posn may be -1 if track not loaded
					int posn = audioService.getPosition();
					if (posn != -1)
						setTimeText(TimeFormatter.format(posn));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// ===============================================================================================
	// Feature availability

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
	    // Always true below API 23; from API 23 the WRITE_SETTINGS grant is checked
	    return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted()
	{
	    // Only MEDIA_MOUNTED counts; a read-only mount or removed storage gives false.
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cacheFileExists(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the file path is resolved by the cache
		// service.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	// ===============================================================================================
	// Playlist synchronization with the audio service

	private void syncPlaylistWithService(Playlist newList)
	{
		// Hands newList to the service after carrying over the service's state. If the service's
		// list is not equal to this.playlist and not isSameAs newList, it returns without handing
		// anything over. Otherwise the service's current track is located in newList and the
		// playback state is copied; a service without a list simply receives newList.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.equals(playlist))
				{
					if (!serviceList.isSameAs(newList))
						return;

					// Find the service's current track in the new list
					int position = serviceList.getCurrentIndex();
					// The service list's own index is trusted only if its item there is the
					// service's current item; otherwise that item is searched in newList by item,
					// then by uri. E.g. the service reports index 2 but its current item sits at 4
					// in newList, so newList's cursor becomes 4; an index newList rejects leaves
					// its cursor as it was.
					if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							position = newList.indexOf(serviceItem);
							if (position == -1)
								position = newList.indexOf(serviceItem.uri);
						}
						else
							position = -1;
					}

					if (newList.isValidIndex(position))
						newList.setCurrentIndex(position);
				}

				// Synchronize the playback state
				newList.playbackState = audioService.getPlaybackState();
			}

			// Notify the service
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	// ===============================================================================================
	// Playlist Manager receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to playlist manager replies. LOADED and EXPANDED both adopt the manager's current
		 * playlist, reset repeat to OFF, reapply the resolved shuffle order, sync it with the
		 * service and refresh the adapter; LOADED also saves it and refreshes the controls,
		 * NOT_LOADED expands from resources instead, and EXPANDED ends the refresh spinner even
		 * when no list came back.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the list to the service only if it has no list or the same one
				boolean samePlaylist = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// Computed before playlist is replaced, so it compares the service's list with
					// the previous in-memory list; a service with no list counts as the same. It
					// is only true when audioService is non-null, which covers the service calls
					// below.
					samePlaylist = serviceList == null || serviceList.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();
				
				Playlist loadedList = Radio245738_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshListAdapter();
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					
					// Update the state again in case setting the list changed the player state
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else
			if ("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Now expand the playlist and save it
				reloadPlaylist();
			}
			else
			if ("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					samePlaylist = serviceList == null || serviceList.isSameAs(playlist);
				}

	  			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	  			Playlist.ShuffleMode shuffleMode = resolvePlaybackOrder();

				Playlist loadedList = Radio245738_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
		  			playlist = loadedList;
		  			playlist.repeatMode = repeatMode;
		  			playlist.shuffleMode = shuffleMode;
		  			syncPlaylistWithService(playlist);

		  			refreshListAdapter();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Restore action items
				stopRefreshAnimation();
			}
			else
			if ("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing needs to be done here
			}
			else
			if ("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// ending the refresh spinner.
				String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
					case ERROR_EXPANDING:
						// Restore the menu item
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	// ===============================================================================================
	// Load Playlist

	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager service to load the JSON save file, passing the maximum age in
		// milliseconds; the replies are handled by PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.action.LOAD", null, this, Radio245738_PlaylistManager.class);
		loadIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245738_playlist.json");
		loadIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	// ===============================================================================================
	// Reload Playlist

	private void reloadPlaylist()
	{
		// Installs a freshly built playlist with this screen's id and modes as the manager's
		// current list, then asks the manager to expand it from the four resource arrays and save
		// it to the JSON file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives, or the screen stops.
		Intent expandIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245738_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Radio245738/radio_playlist_29";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = resolvePlaybackOrder();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio245738_PlaylistManager.setCurrentPlaylist(pe.build());
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245738_track_files);
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245738_track_titles);
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245738_track_descriptions);
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245738_track_types);
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245738_playlist.json");
		expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	// ===============================================================================================
	// Save Playlist

	private void savePlaylist()
	{
		// The intent names only the file; the list to save is passed by installing this.playlist
		// as the manager's current playlist just before the service is started.
		Intent saveIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245738.PlaylistManager.action.SAVE", null, this, Radio245738_PlaylistManager.class);
		saveIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245738_playlist.json");
		Radio245738_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// ===============================================================================================
	// Track list

	private void refreshListAdapter()
	{
		// Creates the adapter on first use or gives the existing one the current playlist,
		// restores the saved scroll position, then runs any pending autoplay when both playlist
		// and service exist.
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245738));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				Playlist pl  = playlist;
				adapter.setPlaylist(pl);
			}
		}

		// Restore the scroll position, if there was one
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist; e.g. a service paused on
				// this same list stays paused. autoPlayTrack is consumed whether or not it played.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay request nothing more is done.
				if (!autoPlayFirst)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}
	
	private void restoreListPosition()
	{
	    // getPreferences is private to this activity class, so each screen keeps its own
	    // listIndex; 0 is used when nothing was saved.
	    int index = 0;

	    // This is per-activity
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null)
	    {
	        index = prefs.getInt("listIndex", 0	);
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(index);
	    }
	}

	private void saveListPosition()
	{
	    // Save the current list position and player state
		if (layoutManager != null)
		{
			// The first fully visible row is saved, and NO_POSITION, e.g. for an empty list, is
			// stored as 0; the playlist's state name and current index are written alongside.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (index == RecyclerView.NO_POSITION)
		        index = 0;
		
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null)
		    {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null)
			    {
			        editor.putInt("listIndex", index);
			        if (playlist != null)
			        {
			        	editor.putString("playerState", playlist.playbackState.name());
			        	editor.putInt("currentTrack", playlist.getCurrentIndex());
			        }
				    editor.commit();
			    }
		    }
		}
	}

	// ===============================================================================================
	// Cache state check: brings the cache state of each playlist item in line with the files and the player

	final class CacheStateTask extends AsyncTask
	{
		/**
		 * The screen whose playlist and services are examined; it must be assigned before execute,
		 * since doInBackground dereferences it directly.
		 */
		Radio245738 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the UI thread and reconciles each cached item with its file and, when the
			// service is connected, with the player. Pinned items are unpinned when isWifi() is
			// false or their file is missing; unpinned DOWNLOADED items are pinned when isWifi()
			// is true and the file exists, otherwise reset to NONE. The loop stops early once the
			// task is cancelled.
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if (currentList != null && activity.cacheService != null)
			{
				// storageReadable takes NetworkUtils.isWifi() and storageWritable takes
				// NetworkUtils.isOnline(); the checks below use them under these names.
				boolean storageReadable = NetworkUtils.isWifi();
				boolean storageWritable = NetworkUtils.isOnline();
				if (activity.audioService != null)
				{
					// Outside this playlist the current item is AudioItem.empty(), so no row
					// counts as current.
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.cacheService.isItemSaved(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (!(storageReadable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// With isOnline() true, QUEUED downloadable non-live items are
								// requested again; PLAYING or STREAMING items that are not the
								// service's current track of this playlist become STOPPED.
								if (storageWritable && status == CacheItem.CacheState.QUEUED)
								{
									// Resume queued downloads
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										activity.cacheService.requestDownload(trackItem.uri, false);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state then follows the player: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped player leaves
							// it unchanged.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState playerStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playerStatus = CacheItem.CacheState.STREAMING;
									else
										playerStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(uri, playerStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned and downloaded flags are reconciled; play
					// states are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (activity.cacheService.isItemSaved(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the task finished uncancelled and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
