/*
 * Handles only the SET_DOWNLOADED action and drops any other intent without a broadcast. The
 * target map comes from AudioCacheService's registry, or is built with the default capacity,
 * filled from its file and registered, so later requests work on that same instance. It then
 * updates the entry and saves it through AudioCacheSaver.write under the saver's notification.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in another cache file than the current one: the map of
 * AUDIO_CACHE_FILENAME (registered, else read from its file) marks KEY as cached and DOWNLOADED at
 * PATH and is saved. SAVED or ERROR is broadcast with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.beldanix.show.de.piolin.radio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.KEY");
        String path = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // This new map has no removal listener, so files of entries evicted past the
                // capacity are deleted without any report.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // A missing file is not an error: the map starts empty and the save creates the
                // file.
                if (getFileStreamPath(fileName).exists()) {
                    InputStream in = openFileInput(fileName);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                }
                AudioCacheService.registerCacheMap(fileName, map);
            }
            map.setPath(key, path);
            map.setCached(key, true);
            // setState runs last because it alone can notify the map's status listener, only when
            // the state changes, and by then the path and pin are already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back
        // to match the broadcast to its request.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
