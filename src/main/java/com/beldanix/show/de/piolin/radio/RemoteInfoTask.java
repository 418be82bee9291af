package com.beldanix.show.de.piolin.radio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an audio file on the web. Execute it with the
 * file's URL; the listener is called on the main thread, with null when the file could not be read.
 */
final class RemoteInfoTask extends AssetInfoTask {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }
}
