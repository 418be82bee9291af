package com.beldanix.show.de.piolin.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes an audio item the default ringtone, notification sound or alarm sound: its audio (an
 * asset in AUDIO_FOLDER, the cached file of a downloaded item, or the remote file) is copied to
 * the public Ringtones, Notifications or Alarms folder, added to MediaStore as that kind of sound
 * and set as the default with RingtoneManager. The outcome is broadcast (RINGTONE_SET or ERROR)
 * and shown in a toast. Callers have checked the storage, the permissions and that the item is
 * not a live stream.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.beldanix.show.de.piolin.radio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

        Intent result;
        String message;
        try {
            String title = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            message = getString(R.string.sound_set_as, title, typeName);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE", e.getMessage());
            message = getString(R.string.unable_to_set_sound, typeName, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        showToast(message);
    }

    /** Copies, registers and selects the sound; returns the title it got. */
    private String setSound(AudioItem item, String folder, int type) throws IOException {
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : name;
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        InputStream in = openAudio(item, folder);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the public folder and the audio is
            // written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                in.close();
                throw new IOException(getString(R.string.unable_to_update_this_type_of_file));
            }
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // A row left by an earlier copy of the same file would make the insert fail.
            getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            uri = getContentResolver().insert(collection, values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_update_this_type_of_file));
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return title;
    }

    /** The item's audio: its asset, its cached file, or else a fresh download of it. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if ((cache != null) && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                return new FileInputStream(cache.getPath(item.uri));
            }
            File download = File.createTempFile("sound", null, getCacheDir());
            Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
            // The open stream still reads the deleted file.
            InputStream in = new FileInputStream(download);
            download.delete();
            return in;
        }
        Uri uri = Uri.parse(item.uri);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(item.uri));
        }
        return getContentResolver().openInputStream(uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
