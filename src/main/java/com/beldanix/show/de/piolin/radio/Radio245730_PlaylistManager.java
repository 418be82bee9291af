/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. LOAD, EXPAND and SAVE first record a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus-based helpers.
 * The loaded or expanded playlist is held in the static currentPlaylist, which EXPAND uses as its
 * template and SAVE writes out, so both depend on an earlier LOAD or setCurrentPlaylist call.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. CANCEL is
 * handled in onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio245730_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander of the job in progress; volatile because onStartCommand and onDestroy
     * mark them cancelled on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once set, a later LOAD
     * with a filename ends as CANCELLED_LOADING and a later EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast from this class goes through it and stays inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio245730_PlaylistManager() {
        super("Radio245730_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. The max-age extra is DAY_IN_MILLIS * 0, which is 0,
     * and loadPlaylist checks age only when the limit is above 0, so loads started this way never
     * end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.LOAD", null, context, Radio245730_PlaylistManager.class);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS * 0);
        return i;
    }

    /**
     * Returns the loaded Playlist, or null when the load is cancelled, fails, is stale or throws,
     * with the status telling which. A cancelled load returns null without changing the status,
     * leaving LOADING for onHandleIntent to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {

            try {

                // Taken before the load, so time spent loading counts toward the age.
                final long timestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns null here. A failed load is reported as ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Age is the start time minus the loader's timestamp. With maxAgeMillis 60000 and
                // a file 90000 ms old, age exceeds the limit and the result is STALE; a negative
                // age, from a timestamp in the future, is also STALE; a limit of 0 or less
                // disables both checks.
                final long lastModified = loader.timestamp;

                final long age = timestamp - lastModified;

                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the preferences written by putStatusPref, so it works from any
     * component with a Context; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager", Context.MODE_PRIVATE);

        return ((prefs != null) && prefs.contains("STATUS"))
            ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
            : defaultValue;
    }

    /**
     * Prefix of the action and broadcast names used in this class; the extra keys use a different
     * prefix without Radio245730.
     */
    public static String getActionPrefix() {
        return "com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.";
    }

    /**
     * Lets other code supply the template for EXPAND or the playlist for SAVE without running
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename with a PlaylistLoader built from it, then reports SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast when the playlist or
     * filename is null or empty or the write throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING before the write makes onDestroy leave the loader alone while the save runs.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier LOAD, so a CANCEL arriving now marks this save
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {

            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;

        } catch (final IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes both to the field and to preferences, so readStatus in other
     * components sees it.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        putStatusPref("STATUS", s);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * following broadcast is sent.
     */
    private void putStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String sourceId) {
        final Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
        }

        if (sourceId != null) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", sourceId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they report the last job's
     * status even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is allowed to finish
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap; CANCEL is acted on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");
                // Max age defaults to one day when the extra is absent; createLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading and overrides a loaded playlist, which is
                // then discarded and not stored.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                if (playlist != null) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    newIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
                    newIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }

                // A null result without cancellation: the STATUS extra, ERROR_LOADING, NOT_FOUND
                // or STALE, tells receivers why.
                final Intent newIntent = new Intent();
                newIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS", status.name());
                newIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(newIntent);
                return;
            }

            // EXPAND builds a new playlist from currentPlaylist plus four string-array resources
            // whose ids come from the intent.
            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist templatePlaylist = currentPlaylist;

                Playlist playlist = null;

                if (templatePlaylist != null) {

                    final String sourceId = templatePlaylist.id;

                    // Each id defaults to 0 when absent and is passed to getStringArray as given.
                    final int templateResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME");

                    // Saving needs the save flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {

                        if (templatePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {

                                // The expander copies id, name, sourceName, dataType and extra
                                // from the template before expanding.
                                expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);

                                if (expander != null) {
                                    final String[] templates = res.getStringArray(templateResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.sourceName = templatePlaylist.sourceName;
                                    expander.dataType = templatePlaylist.dataType;
                                    expander.id = templatePlaylist.id;
                                    expander.extra = templatePlaylist.extra;

                                    playlist = expander.expand(templates, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    }

                    // A CANCEL arriving during expand() is seen here and reported with the
                    // template id instead of the result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }

                    // On success AudioService hears first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED sent, and only then the optional save runs, moving the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                // With no current playlist to expand, the ERROR broadcast carries neither filename
                // nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // SAVE writes whatever currentPlaylist holds; a null playlist or filename ends as
            // ERROR_SAVING.
            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME"));

                return;
            }

            // CANCEL needs no work here because onStartCommand has already flagged the jobs and
            // stopped the service.
            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still being handled instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.beldanix.show.de.piolin.radio.Radio245730.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super here and queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
