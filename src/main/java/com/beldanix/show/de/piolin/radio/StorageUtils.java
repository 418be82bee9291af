package com.beldanix.show.de.piolin.radio;

import android.os.Environment;

/**
 * Storage checks for downloads into the audio cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
