/*
 * Runs as an Android service that keeps an in-memory map of downloaded audio files keyed by source
 * URI, saves one map per named cache file, and drives separate downloader, loader, saver and
 * updater services through local broadcasts. Clients bind to it or send action intents. Downloads
 * are queued to FileDownloader, and its replies come back to FileDownloaderReceiver, which updates
 * entry states, rebroadcasts them under AudioCache actions and counts down active downloads until
 * the service leaves the foreground. The maps sit in a static registry that outlives the service
 * instance, and switching files saves the old map before the new one is selected or loaded. Status
 * changes stamp lastChangeTime, and a save runs only when that is later than lastSaveTime, which
 * the saver's SAVED reply sets.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counters, file names, receivers and the pending set belong to one service lifetime and are reset
 * by onCreate and onDestroy, while cacheMaps is static and keeps each named map across instances.
 * The listeners stored in those maps are inner-class objects that refer back to this instance, so
 * onDestroy detaches them and they are set again whenever a map is selected.
 */
public class AudioCacheService extends Service implements CacheConnectionHandle {
    /** Clé utilisée pour sauvegarder les préférences. */
    private static final String PREFERENCES_KEY = "AudioCacheService";

    /** Drapeau permettant d'indiquer que la sauvegarde ne doit avoir lieu que si elle semble nécessaire. */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.beldanix.show.de.piolin.radio.extra.ONLY_IF_CHANGED";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /** Diffuseur de messages local. */
    LocalBroadcastManager localBroadcastManager;

    /** Date du dernier changement effectué dans le cache principal. */
    private long lastChangeTime;
    /** Date de la dernière fois que le cache a été sauvegardé. */
    private long lastSaveTime;

    /** Nombre de téléchargements actuellement actifs. */
    private int activeDownloads;

    /** Nom du fichier utilisé par le cache principal. */
    private String currentFileName = "";

    /** Caches en mémoire, associés à leur nom de fichier. */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Every bind returns a new ServiceBinder around this instance, so bound clients call the
     * public item and download methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first because every receiver registration below, and every broadcast the
        // service sends, goes through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both static helpers get this context here, before any request can reach downloadFile,
        // which relies on NetworkUtils.isAvailable and on the map's directory.
        NetworkUtils.setContext(this);
        AudioCacheMap.setDirectory(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, or notifications posted there would
        // have no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The map is replaced when it is null or AudioCacheMap.EMPTY. In every case it then gets
        // this instance's status listener, because onDestroy detaches listeners from maps that may
        // be reused.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCapacity(), entryRemovalListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so one instance never registers the same receiver twice. The
        // DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR actions of FileDownloader all go
        // to FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Registering the saver receiver also clears savingFileName, so no save counts as in
        // progress and startSaving accepts the first request for any name.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // Likewise, loadingFileName starts empty, so loadFile accepts the first load of any name.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Updater replies are matched by their KEY against pendingDownloads, so no name field is
        // reset here.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared as string constants, and an unknown action has no effect. START and
        // SET_ITEM only keep the service started.
        String action = intent.getAction();
        if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.START")) {
            // Le service est seulement démarré.
        } else if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.SAVE_CACHE")) {
            // S'il y a un fichier spécifié, utiliser celui-ci; sinon le fichier actuellement sélectionné doit être
            // sauvegardé.
            String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME extra while currentFileName is "show42" saves
            // "show42". With neither one set, fileName stays null or empty and startSaving ignores
            // it.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With the
            // extra set, the save starts only if lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || (hasPendingChanges())) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.LOAD_CACHE")) {
            // S'il y a un fichier spécifié, utiliser celui-ci; sinon le fichier actuellement sélectionné doit être
            // chargé.
            String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // loadFile ignores a null or empty name and a name that is already loading. Unlike
            // setCurrentFile, it leaves currentFileName unchanged.
            loadFile(fileName);
        } else if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.SET_ITEM")) {
            // Aucune action n'est associée.
        } else if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD")) {
            // Télécharger sur le cache. S'il existe déjà, le signaler.
            downloadFile(intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE")) {
            // Removes the downloaded file for FROM_URI only if its entry is flagged as cached. The
            // boolean result is not passed back to the sender.
            deleteCachedFile(intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI"));
        }
        // Si le service est interrompu, il n'est pas redémarré automatiquement avec la dernière intention.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Clearing savingFileName and loadingFileName together with their receivers mirrors
        // onCreate, so no operation still counts as running.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered at this point, so the saver's SAVED reply for
        // this last save is not handled by this instance and does not update lastSaveTime.
        saveIfChanged();

        // The map may stay in the static cacheMaps registry after this instance is gone. Detaching
        // both listeners stops it from calling back into a destroyed service. selectCache or the
        // loader receiver set them again when the map is reused.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // With cache null, the item accessors below return their fallbacks (-1, NONE, an empty
        // string, an empty item or false) and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    /**
     * All the item accessors delegate to whichever map is current, and that depends on the file
     * last chosen through setCurrentFile or a merge.
     */
    @Override
    public final int getItemSize(String fromUri) {
        return (cache != null) ? cache.getSize(fromUri) : -1;
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(fromUri, size, state);
        }
    }

    @Override
    public final CacheItem.CacheState getItemState(String fromUri) {
        return (cache != null) ? cache.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setCached(fromUri, flag);
        }
    }

    public final CacheItem getItem(String fromUri) {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * isItemSaved asks whether the map has an entry for the URI at all. isItemCached asks whether
     * that entry is flagged as downloaded. An entry can exist with the flag false, for instance
     * after deleteCachedFile clears it.
     */
    public final boolean isItemSaved(String fromUri) {
        return (cache != null) && cache.hasItem(fromUri);
    }

    public final boolean isItemCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    public final String getItemPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    /**
     * Looks up in the reverse direction, from a stored local path back to its source URI key.
     */
    public final String getItemKey(String toPath) {
        return (cache != null) ? cache.getKey(toPath) : "";
    }

    /**
     * An empty name is ignored. Example with currentFileName "a": choosing "a" returns at once.
     * Choosing "b" first registers and saves the map of "a", then selects "b" without merging.
     * With no current file, choosing "b" merges the entries gathered so far into the map of "b"
     * instead of saving them under an empty name. When cache is null, nothing is saved and "b" is
     * selected without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                // Le fichier demandé est déjà le fichier actuel.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Si aucun fichier n'est actuellement sélectionné, les caches seront fusionnés, afin de conserver le
                // nouveau contenu du cache.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    selectCache(fileName, true);
                    return;
                }
                // S'il y a un fichier déjà sélectionné, il faut sauvegarder son cache, afin de pouvoir
                // restaurer les valeurs correspondant à ce même fichier lorsque celui-ci sera de nouveau
                // sélectionné.
                saveCurrent();
            }
            selectCache(fileName, false);
        }
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Never forces a re-download and passes no PendingIntent. With autoplay set, the DOWNLOADED
     * handler then has nothing to send.
     */
    public final boolean requestDownload(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Permet de charger un cache stocké dans un fichier, qui pourrait lui-même provenir d'une session précédente.
     * @param fileName Fichier de l'objet audio dont on cherche le cache associé.
     */
    public final void loadAndMerge(String fileName) {
        // Skipped for the current file and for names recorded by markNotFound. The
        // MERGE_AND_DELETE flag makes AudioCacheLoaderReceiver fold the loaded map into the
        // current one and delete the old file. This load is not tracked in loadingFileName, so it
        // does not block or replace a normal load.
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Ajoute un téléchargement dans la cache. Retourne false si le téléchargement n'a pas pu avoir lieu.
     */
    public final boolean downloadFile(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in pendingDownloads reports success without a new request, even when force
        // is true. This check comes before the null checks, and isPending returns false for a null
        // URI.
        if (isPending(fromUri)) {
            return true;
        }
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        // S'il existe déjà un fichier, vérifier qu'il est toujours présent.
        if (!force) {
            // Without force, an entry flagged as cached is reused only if its file still exists:
            // its state becomes READY and ALREADY_IN_CACHE is broadcast. If the flag is set but
            // the file is gone, the code falls through and downloads again.
            if (cache.isCached(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
        }
        // Without a network, nothing changes and false is returned. Otherwise
        // showForegroundNotification also counts this download in activeDownloads, so every queued
        // download must later be released once by a DOWNLOADED, CANCELLED or ERROR path.
        if (NetworkUtils.isAvailable()) {
            // Mettre le service sur le premier plan (avec une notification) si ce n'est pas encore le cas.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            cache.setState(fromUri, CacheItem.CacheState.QUEUED);
            (new File(cache.getDirectory())).mkdirs();
            // The target directory is created before the path is derived. The new path is stored
            // in the entry first, so TO_PATH below is read back from the map.
            String toPath = cache.createPath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver reads this name from each downloader broadcast to decide
            // whether the download belongs to the map that is now selected.
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.OVERWRITE", force);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.beldanix.show.de.piolin.radio.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            startService(intent);
            // The URI is marked pending only after the downloader has been started. The mark feeds
            // the early return above and lets the reply handlers release exactly this slot.
            markPending(fromUri);
            return true;
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        // Only QUEUED or DOWNLOADING entries can be cancelled. The request goes to FileDownloader
        // as a CANCEL action. State, pendingDownloads and activeDownloads stay as they are here
        // and change only when a CANCELLED broadcast is handled.
        CacheItem.CacheState state = cache.getState(fromUri);
        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)) {
            return;
        }
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Returns false when there is no map, the URI is empty, or the entry is not flagged as
        // cached. Otherwise it returns true, which does not mean the file was removed: the outcome
        // reaches the callback and is reported by broadcast.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) ||
                !cache.isCached(fromUri)) {
            return false;
        }
        final String path = cache.getPath(fromUri);
        // A null or empty stored path leaves the entry untouched and still returns true.
        if ((path != null) && (path.length() > 0)) {
            if ((new File(path)).exists()) {
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // On success the entry remains but loses its cached flag and goes back to
                        // READY, so a later downloadFile fetches it again. The path goes out in
                        // the DELETED broadcast.
                        if (success) {
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })).execute(path);
            } else {
                // La suppression n'est pas nécessaire.
                cache.setCached(fromUri, false);
                // A file that is already gone needs no deletion. The entry is reset the same way,
                // but no DELETED broadcast is sent.
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Registers the current map under its name before saving, so getCacheMap finds it again when
     * this name is selected later.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cache);
        saveCacheFile(currentFileName);
    }

    /**
     * Sélectionne le cache associé au fichier indiqué. S'il n'est pas encore en mémoire, un nouveau cache est
     * instancié et son chargement est demandé; sinon il est restauré, et éventuellement fusionné avec le cache
     * actuel.
     */
    private void selectCache(String fileName, boolean merge) {
        // An unknown name gets a fresh map, holding the current entries when merging, which is
        // registered at once so repeated selections reuse it, and a load is requested. A known map
        // gets this service's listeners back, since onDestroy clears them.
        AudioCacheMap current = getCacheMap(fileName);
        // Example: moving from "a" to an unknown "b" without merging makes cache a new empty map
        // registered as "b" and requests a load of "b". The map of "a" stays registered only if
        // saveCurrent put it there.
        if (current == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCapacity(), entryRemovalListener);
            if (merge && (previous != null)) {
                cache.merge(previous);
            }
            cache.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cache);
            // startService only queues the loader, so by the time its LOADED reply is handled,
            // currentFileName already equals fileName, which that handler requires.
            loadFile(fileName);
        } else {
            current.removalListener = entryRemovalListener;
            current.statusListener = cacheStatusListener;
            if (merge) {
                // Merging is skipped when the stored map already is the current one, so a map is
                // never merged into itself.
                if ((current != cache) && (cache != null)) {
                    current.merge(cache);
                }
            }
            cache = current;
        }

        currentFileName = fileName;
    }

    /**
     * Stores a flag in private preferences under "notfound_" plus the name, e.g.
     * "notfound_show42". apply writes it in the background. Nothing in this class clears the flag,
     * so loadAndMerge keeps skipping that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null or empty names count as not marked. Otherwise it reads the same key that markNotFound
     * writes, defaulting to false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        return (preferences != null) && preferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * With a live instance, the check runs directly. Otherwise a SAVE_CACHE intent carrying
     * ONLY_IF_CHANGED starts the service. A newly created instance has both times at zero, so
     * hasPendingChanges is then false and no save follows.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves the current map under currentFileName only when changes are pending. With no current
     * file, startSaving ignores the empty name and the changes stay pending.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true. A SAVED
     * reply handled at 6000 ms makes it false until the next change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of the save in flight, or empty. startSaving sets it, and it is cleared by a matching
     * SAVED, CANCELLED or ERROR reply, and in onCreate and onDestroy.
     */
    private String savingFileName;

    /**
     * A repeated request for the name being saved is dropped. A different name replaces
     * savingFileName, after which replies for the earlier save no longer match and are ignored.
     * The map is registered first, so it is in cacheMaps before the saver starts. ContextCompat
     * uses startForegroundService from API 26 and startService below that.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            // Si l'enregistrement de ce même fichier est déjà en cours, ne pas démarrer un nouvel enregistrement.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(fileName, map);

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Blocks only a second load of the same name. A different name replaces loadingFileName, so
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for the earlier load no longer match. A queued
     * name equal to this one is cleared, since its load has now started.
     */
    final void loadFile(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Name of the load in flight. It is null until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * A name waiting to be loaded once the save in flight ends. The saver reply handlers start its
     * load, and loadFile or a LOADED reply clears it.
     */
    private String queuedFileName = "";

    /**
     * Each call counts one more active download and posts the foreground notification under the
     * same id the PROGRESS handler uses, so repeated calls keep a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCacheFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Built once and reused, so the title, icon and ongoing flag stay fixed, while downloadFile
     * and the PROGRESS handler change only the text and progress. The channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each helper below sends one local broadcast under an AudioCache action in the default
     * category, carrying the URI or file name and, where given, the local path.
     */
    private void broadcastAlreadyInCache(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fileName);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fileName);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the saver and loader handlers, so the value under FROM_URI here is a cache file
     * name, not a download URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. broadcastErrorMessage sends the same
     * action with ERROR_MESSAGE and FROM_URI, so listeners tell the two apart by those extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fileName);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* Nombre de fichiers pouvant être conservés dans le cache mémoire. */
    private static int DEFAULT_CAPACITY = 1024;

    /**
     * Every map the service creates, in the field initializer, onCreate and selectCache, is sized
     * with this value.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    private CacheConnectionHandle.StatusListener statusListener;

    /**
     * Given to every map the service creates or reselects. It turns the map's removal report into
     * DELETED, with value as the path, or into an error message naming that value. It must be
     * declared before cache, whose initializer uses it, because field initializers run in textual
     * order.
     */
    private AudioCacheMap.EntryRemovalListener entryRemovalListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(String key, String value, boolean removed) {
            if (removed) {
                broadcastDeleted(key, value);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
            }
        }
    };

    /**
     * Cache d'objets audio. Ce cache est sauvegardé dans un fichier privé, qui sera utilisé lors d'un lancement
     * ultérieur de l'application.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), entryRemovalListener);

    /** Listener permettant de traiter les changements de statut importants. */
    private StatusListener cacheStatusListener = new CacheConnectionHandle.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Each status change stamps lastChangeTime, which makes hasPendingChanges true and
            // lets saveIfChanged write the map. The change is then rebroadcast as STATUS_CHANGE,
            // with the state's enum name and the key under FILE.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.STATUS", state.name());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A null map removes the name, and a null or empty name is ignored. The registry is static and
     * created on first use. It is a ConcurrentHashMap, which rejects null values, hence the
     * separate remove.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or for a name never
     * registered. selectCache takes null as the signal to create a map and load it.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(fileName) : null;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file the download was started under. isCurrent is false when it is missing
            // or differs, e.g. after a switch from "a" to "b" while a download for "a" was still
            // running.
            String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.AUDIO_CACHE_FILENAME");
            // Si l'identifiant de fichier n'est pas l'actuel, il est éventuellement sauvegardé.
            boolean isCurrent = (fileName != null) && fileName.equals(currentFileName);
            // Each branch acts only on a non-empty URI whose download was started under the
            // selected file, or for which the current map already has an entry. Other broadcasts
            // are ignored.
            if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || (cache.hasItem(fromUri)))) {
                    String toPath = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // markPending adds to a set, so a URI that is already pending remains a single
                    // entry.
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (cache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires only when the download was requested with it. A cancelled
                        // PendingIntent is ignored and does not stop the rest of the handling.
                        if (intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT");
                            try {
                                if (pendingIntent != null) {
                                    pendingIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                // L'intention n'est plus valide.
                            }
                        }

                        // S'il s'agissait d'un téléchargement attendu, il faut libérer un créneau.
                        boolean isPending = isCurrent || isPending(fromUri);

                        // isPending was computed before this removal. After it, isPending(fromUri)
                        // would be false and the slot would never be released. The set is nulled
                        // once empty, as markPending and isPending expect.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two queued downloads make activeDownloads 2. The first
                        // completion lowers it to 1 and the service stays in the foreground. The
                        // second lowers it to 0, the map is saved if changed, and
                        // stopForeground(true) removes the notification. Values below zero are
                        // clamped back to 0.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                // Enlever le service du premier plan et la notification qui lui est associée.
                                stopForeground(true);
                            }
                        }
                    }

                    // Only for a download started under another file. The result, with all
                    // original extras, goes to AudioCacheUpdater under SET_DOWNLOADED, together
                    // with that file name, key and path, which must all be non-empty. Its SAVED
                    // reply is handled by AudioCacheUpdaterReceiver, which releases the slot if it
                    // is still pending.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.KEY", fromUri);
                            updateIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isCurrent || (cache.hasItem(fromUri)))) {
                    // Missing byte counts default to 0.
                    long receivedBytes = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH");
                    String text = "";
                    // On ne veut afficher que le nom du fichier, c'est donc la partie située après le dernier
                    // séparateur.
                    if (toPath != null) {
                        // Only the last path segment is shown. "/data/x/song.mp3" gives
                        // "song.mp3". "C:\x\song.mp3" has no slash, so the backslash is used and
                        // also gives "song.mp3". A path with neither separator is shown whole.
                        text = toPath;
                        int separatorIndex = text.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = text.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            text = text.substring(separatorIndex + 1);
                        }
                    }

                    // Mettre à jour la notification.
                    Notification notification = getNotificationBuilder().setContentText(text)
                            .setProgress((int)totalBytes, (int)receivedBytes, false).build();
                    // Posting under the foreground id replaces the notification shown by
                    // startForeground instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Releases the slot as the DOWNLOADED branch does. Here isPending is
                        // evaluated in the condition itself, before the removal below.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // S'il n'y a plus de téléchargement en cours, enlever le service du premier plan et la
                                // notification qui lui est associée.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || (cache.hasItem(fromUri))) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is forwarded together with the URI. Otherwise
                        // the generic broadcastError goes out with neither.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Releases the slot in the same way as the CANCELLED branch.
                        if (isCurrent || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                // S'il n'y a plus de téléchargement en cours, enlever le service du premier plan et la
                                // notification qui lui est associée.
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Replies are matched against savingFileName. Example: saving "a" and then "b" leaves
            // savingFileName as "b", so a SAVED reply for "a" changes nothing. Only SAVED advances
            // lastSaveTime.
            if ("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // lastSaveTime is the time this reply is handled, so every change stamped
                    // before this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load held back for this save starts only after savingFileName has been
                    // cleared.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // Cancelled and failed saves leave lastSaveTime unchanged. The changes stay pending,
            // and the next saveIfChanged tries again.
            if ("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merged;
            String fileName;
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // MERGE_AND_DELETE marks a reply to loadAndMerge. Without it, the reply is
                    // acted on only for the selected file.
                    merged = intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE", false);
                    if (merged) {
                        merged = false;
                        if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under the old name. If
                            // it is absent, nothing is merged, the old file is kept and no LOADED
                            // broadcast is sent.
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                            if (loadedMap != null) {
                                merged = true;
                                if (loadedMap != null) {
                                    loadedMap.removalListener = entryRemovalListener;
                                    loadedMap.statusListener = cacheStatusListener;
                                    // The current entries are folded into the loaded map. That map
                                    // then becomes the current one and is registered under
                                    // currentFileName, so the old file's entries now live under
                                    // the selected name.
                                    if (loadedMap != cache && (cache != null)) {
                                        loadedMap.merge(cache);
                                    }
                                    cache = loadedMap;
                                    registerCacheMap(currentFileName, cache);
                                }
                                // Supprimer le fichier de cache associé à l'identifiant audio, sans attendre le
                                // résultat de la suppression.
                                File oldFile = getFileStreamPath(fileName);
                                // The old cache file lives in the app's private files directory.
                                // It is deleted, the name is marked not found so loadAndMerge
                                // skips it, and its registry entry is dropped.
                                final String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new FileDeleteTask(new AudioCacheDeleteCallback(AudioCacheService.this, path))).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Reply for the selected file: selectCache finds the map registered for
                        // this name, restores its listeners and merges in the current map unless
                        // it is the same object. Any queued copy of the name is then cleared and
                        // loadingFileName is reset.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                // CANCELLED is reported only for the load in flight.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only remembered, so loadAndMerge does not
                // request it again. For a normal load of the name in flight, the absence is
                // reported as an error.
                if (merge) {
                    // Enregistrer cette absence dans la mémoire des préférences.
                    markNotFound(AudioCacheService.this, fileName);
                }
                // Si le fichier était celui en cours de chargement, l'action peut être notifiée; cela est inutile
                // s'il s'agissait d'un fichier supprimé après une fusion avec un autre.
                else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a broadcast and leave the name
                // unmarked, so a later loadAndMerge tries it again.
                if (!merge) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Updater replies carry the download URI as KEY and are matched against
            // pendingDownloads, not against a file name.
            if ("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.PATH");

                    if (intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT");
                        try {
                            if (pendingIntent != null) {
                                pendingIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            // L'intention n'est plus valide.
                        }
                    }

                    // S'il s'agissait d'un téléchargement attendu, il faut libérer un créneau.
                    boolean isPending = isPending(key);
                    // If FileDownloaderReceiver already released this URI, only the DOWNLOADED
                    // broadcast goes out. Otherwise the slot is released here, with the save and
                    // removal from the foreground once the count reaches zero.
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Notifier la fin du téléchargement.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Comme il n'y a plus de téléchargement en cours, on peut enlever le service du premier
                            // plan et la notification qui lui est associée.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update still ends the download, so a pending slot is
                    // released without a DOWNLOADED broadcast.
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Comme il n'y a plus de téléchargement en cours, on peut enlever le service du premier
                            // plan et la notification qui lui est associée.
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Comme il n'y a plus de téléchargement en cours, on peut enlever le service du premier
                            // plan et la notification qui lui est associée.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * URIs that hold a slot counted in activeDownloads. The set is null whenever empty:
     * markPending creates it, and the handlers null it after the last removal.
     */
    private Set<String> pendingDownloads;

    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles a null set and a null URI. downloadFile also uses it to skip a second request for
     * the same URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) &&
                pendingDownloads.contains(fromUri);
    }
}
