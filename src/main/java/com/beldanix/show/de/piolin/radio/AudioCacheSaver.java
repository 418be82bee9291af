/*
 * Saves a registered cache map to its private file on the IntentService worker thread, then
 * reports the result as a local broadcast whose action ends in the result. AudioCacheUpdater
 * reuses the static write and buildNotification, so both services post under the same notification
 * id and write files through the same map serialization.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file, and
 * broadcasts SAVED or ERROR with FILENAME. It is started with startForegroundService, so it
 * goes to the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts in onStartCommand, on the main thread, before the request is queued
        // for onHandleIntent. Every request uses the same notification id, so it replaces the one
        // already shown instead of adding another.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
        // When no map is registered under the name, no file is touched and the broadcast reports
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                // SAVED is set only after write returns without an IOException.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE overwrites rather than appends, so the file holds only the entries written
        // now.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            // writeTo flushes its buffered stream itself, and closing here in finally releases the
            // file even when writeTo throws.
            out.close();
        }
    }

    /** The quiet notification, on AudioCacheService's "audio_cache" channel, shown while a cache file is written. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
