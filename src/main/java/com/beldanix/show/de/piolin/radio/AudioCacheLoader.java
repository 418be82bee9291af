package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a private cache file into a new map and registers it with AudioCacheService under the
 * file name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
        String result;
        if ((fileName == null) || (fileName.length() == 0) || !getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                InputStream in = openFileInput(fileName);
                try {
                    map.readFrom(in);
                } finally {
                    in.close();
                }
                // Registered before the broadcast: the receivers fetch the map by this name.
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
