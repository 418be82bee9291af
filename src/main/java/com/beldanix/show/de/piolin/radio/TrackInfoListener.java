package com.beldanix.show.de.piolin.radio;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoListener {

    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
