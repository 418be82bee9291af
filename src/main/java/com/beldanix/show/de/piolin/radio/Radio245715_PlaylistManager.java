/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in the app through LocalBroadcastManager. Every state
 * change goes through setStatus, which updates the status field and writes the enum name to
 * private shared preferences. That lets the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers query progress from any ContextWrapper. A successful load or expand
 * replaces the static currentPlaylist, which later EXPAND and SAVE requests read. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio245715_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist. It is set after a successful load or expand and is the input of EXPAND
	 * and SAVE.
	 */
	private static Playlist currentPlaylist;
	private static final String baseSharedPrefsKey = "com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager";
	/**
	 * This is baseSharedPrefsKey plus a dot. Stripping the last character gives back
	 * baseSharedPrefsKey, which names the preferences file used by readStatus and persistStatus.
	 */
	private static final String extraPrefix = baseSharedPrefsKey + ".";
	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String extraKeyPrefix = "com.beldanix.show.de.piolin.radio.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
	 * is only ever set to true in this class, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save in a field, so onStartCommand and onDestroy can
	 * mark it CANCELLED while the worker is still inside load.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
		
	/**
	 * In-memory copy of the last status passed to setStatus. The broadcasts read this field, while
	 * the static helpers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * stored playlist of any age is accepted.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio245715_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Returns the parsed playlist, or null if it is stale or some error occurs.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// now is taken before the read, so age counts from when the request began. For
				// example, a timestamp 1000 ms before now with the one-day default gives an age of
				// 1000, which is within 86400000, so the playlist is accepted. A timestamp in the
				// future gives a negative age and ends as STALE.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled read without an exception leaves the status as the caller set it
				// (LOADING) and returns null; a failed one sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and sends ACTION_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so it reflects the last setStatus of any
	 * instance. valueOf throws IllegalArgumentException if the stored string is not an enum
	 * constant name; persistStatus avoids this by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
            ctx.getSharedPreferences(extraPrefix.substring(0, extraPrefix.length() - 1), MODE_PRIVATE);
		
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(prefs.getString
        			(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	/**
	 * Returns the same text as extraPrefix, which begins every ACTION_ constant.
	 */
	public static String getActionPrefix() {
		return "com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.";
	}
	
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ACTION_ERROR broadcast. On success the early return skips that error
     * path after SAVED is set and ACTION_PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		store = new Playlist.PlaylistLoader(playlist);
    		if (store != null) {
	    		try {
	    			store.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    			return;
	    		} catch (IOException ex) {
	    			ex.printStackTrace();
	    		}
    		}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    

    /**
     * Every status change goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	persistStatus(STATUS_KEY, newStatus);
    }
    
    
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	

    private void persistStatus(String extra, PlaylistStatus newStatus) {
		// Persist the status
		SharedPreferences prefs =
            getSharedPreferences(extraPrefix.substring(0, extraPrefix.length() - 1), MODE_PRIVATE);
		
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString(extra, newStatus.name());
	        	// commit writes synchronously, so a readStatus that follows sees the new value.
	        	editor.commit();
        	}
        }   	
    }
    
    
    public Radio245715_PlaylistManager() {
		super("Radio245715_PlaylistManager");
	}

	public static final String ACTION_LOAD = extraPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = extraPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = extraPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = extraPrefix + "action.CANCEL";
    
    public static final String ACTION_PLAYLIST_LOADED =  extraPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =  extraPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =  extraPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =  extraPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = extraPrefix + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = extraKeyPrefix + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = extraKeyPrefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = extraKeyPrefix + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = extraKeyPrefix + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = extraKeyPrefix + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = extraKeyPrefix + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = extraKeyPrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = extraKeyPrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraKeyPrefix + "extra.SAVE_AFTER_EXPANDING";

    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
    	return (status == PlaylistStatus.LOADING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast method sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
    @Override
    public void onDestroy() {
    	// A save in progress is not marked cancelled, so a write that is running when the service
    	// is destroyed is left to finish. Pending or running loads and expansions are cancelled.
    	if (
    			(status != PlaylistStatus.SAVING) &&
    			 (store != null) &&
    			 (store.isRunning() || store.isPending())) {
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
	    		expander.cancel();
    		}
    	}
		super.onDestroy();
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// --- LOADING ---
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist returns null for a stale, missing, unreadable or cancelled file
					// and leaves the reason in status. A maxAge of 0 or less accepts any age.
					playlist = loadPlaylist(filename, maxAge);
					// The expander check can see an expander left over from an earlier EXPAND in
					// this instance. Any of the three flags ends the request as CANCELLED_LOADING
					// with an ACTION_ERROR broadcast, and no LOADED or NOT_LOADED broadcast is
					// sent.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    	return;
					}
	
					
					if (playlist != null) {
						if (playlist != null) {
							// Tell the UI thread that everything is OK
			        		Intent localIntent = new Intent();
			        		localIntent.setAction(ACTION_PLAYLIST_LOADED);
			        		
			        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
			        		localIntent.putExtra(EXTRA_FILENAME, filename);
			        		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							// Broadcasts the Intent to receivers in this app.
							broadcastManager.sendBroadcast(localIntent); 
						}
						
					} else {
						// Tell the UI thread that everything is not OK
		    			Intent localIntent = new Intent();
		    			localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			
		    			// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
		    			localIntent.putExtra(EXTRA_STATUS, status.name());
		    			localIntent.putExtra(EXTRA_FILENAME, filename);
		    			
		    			broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// --- EXPANDING ---
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever a previous load left in currentPlaylist. If there is none, the
				// request ends as ERROR_EXPANDING.
				playlist = Radio245715_PlaylistManager.currentPlaylist;
				if (playlist != null) {	
					String title = playlist.id;
					
					Resources res = null;
					// All four array ids must be supplied, because the default 0 is not a valid
					// resource id and getStringArray throws Resources.NotFoundException for it.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int	titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int	descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int	track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save;
					// An empty filename disables saving but a null one does not. For example,
					// SAVE_AFTER_EXPANDING set to true with no FILENAME extra expands, broadcasts
					// EXPANDED, then savePlaylist reports ERROR_SAVING through ACTION_ERROR.
					if ("".equals(filename)) {
						save = false;
					} else {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (this.cancelled) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, title);
						playlist = null;
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							// The expander takes its id and name from the current playlist, and
							// the lines below copy author, image, info and location. The built
							// playlist therefore keeps this metadata, while its tracks come from
							// the four arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {	
								
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] trackTypes = res.getStringArray(track_types_res_id);
			        			
			        			final Playlist.PlaylistExpander expander = this.expander;
			        			expander.author = playlist.author;
			        			expander.image = playlist.image;
			        			expander.info = playlist.info;
			        			expander.location = playlist.location;
			        			
			        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// Checked after expand returns, because onStartCommand may cancel the expander
					// midway. This path sends no EXPANDED broadcast and does not save.
					if ((this.expander != null) && this.expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, title);
				    	return;
				    }
				    	
        			if (playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);

    					// Runs before currentPlaylist is replaced below, and receives the
    					// newly expanded playlist.
    					AudioService.onPlaylistExpanded(playlist);
    					
    					if (playlist != null) {
			        		Intent localIntent = new Intent();
			        		localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
			        		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		
							// Broadcasts the Intent to receivers in this app.
							broadcastManager.sendBroadcast(localIntent); 
    					}
    					
    					// Saving runs after the EXPANDED broadcast, so receivers learn of the new
    					// playlist before it is written. A failed save sends a separate
    					// ACTION_ERROR.
    					if (save) {
    						savePlaylist(playlist, filename);
    					}
        			} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, title);
        			}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// --- SAVING ---
				// Saves the current playlist, if any.
				setStatus(PlaylistStatus.SAVING);
				// The status stays SAVING for the whole write, and onDestroy checks that before
				// cancelling store.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// --- CANCELLING ---
				// Handled in onStartCommand
			}
		}
		
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
			// IntentService handles intents one at a time, so a CANCEL queued behind the running
			// work would arrive too late. It is acted on here on the main thread instead, and the
			// intent is still passed to super, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// loader or expander.
				stopSelf();
			}    		
    	}
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * EXTRA_STATUS carries the current status field, so callers set the failure status first. The
	 * title goes in EXTRA_PLAYLIST_ID, and null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String title) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (title != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, title);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

}
